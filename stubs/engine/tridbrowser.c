/*
 * Stand-in for the native engine libtridbrowser (the Lua engine behind TriDBrowser's native
 * methods). It is not the engine: it runs no scripts and draws nothing. It keeps the view size
 * and counts frames, answers 0 to every notify, and appends one line per call it receives to
 * "engine.log" under the doc path that init gets, so what the Java side sends can be read.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char log_path[4096];
    int width, height;
    long frames;
} Engine;

static void record(Engine *e, const char *fmt, ...) {
    FILE *f;
    va_list args;
    if (e == NULL || (f = fopen(e->log_path, "a")) == NULL) return;
    va_start(args, fmt);
    vfprintf(f, fmt, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

JNIEXPORT jlong JNICALL Java_com_zenvedex_tridbrowser_TriDBrowser_init(JNIEnv *env, jobject self,
        jstring apkPath, jstring docPath, jint w, jint h, jstring deviceID, jstring resolution) {
    Engine *e = calloc(1, sizeof(Engine));
    const char *doc = (*env)->GetStringUTFChars(env, docPath, NULL);
    const char *apk = (*env)->GetStringUTFChars(env, apkPath, NULL);
    snprintf(e->log_path, sizeof e->log_path, "%s/engine.log", doc);
    e->width = w;
    e->height = h;
    record(e, "init %s %s %d %d", apk, doc, (int)w, (int)h);
    (*env)->ReleaseStringUTFChars(env, apkPath, apk);
    (*env)->ReleaseStringUTFChars(env, docPath, doc);
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL Java_com_zenvedex_tridbrowser_TriDBrowser_setSize(JNIEnv *env, jobject self,
        jlong obj, jint w, jint h) {
    Engine *e = (Engine *)(intptr_t)obj;
    if (e == NULL) return;
    e->width = w;
    e->height = h;
    record(e, "size %d %d", (int)w, (int)h);
}

JNIEXPORT void JNICALL Java_com_zenvedex_tridbrowser_TriDBrowser_run(JNIEnv *env, jobject self, jlong obj) {
    Engine *e = (Engine *)(intptr_t)obj;
    if (e != NULL) e->frames++;
}

JNIEXPORT void JNICALL Java_com_zenvedex_tridbrowser_TriDBrowser_uninit(JNIEnv *env, jobject self, jlong obj) {
    Engine *e = (Engine *)(intptr_t)obj;
    if (e == NULL) return;
    record(e, "uninit frames=%ld", e->frames);
    free(e);
}

JNIEXPORT void JNICALL Java_com_zenvedex_tridbrowser_TriDBrowser_touchMessage(JNIEnv *env, jobject self,
        jlong obj, jint action, jlong param1, jlong param2) {
    record((Engine *)(intptr_t)obj, "touch %d %lld %lld", (int)action, (long long)param1, (long long)param2);
}

JNIEXPORT jint JNICALL Java_com_zenvedex_tridbrowser_TriDBrowser_notify(JNIEnv *env, jobject self,
        jlong obj, jstring key, jstring value) {
    Engine *e = (Engine *)(intptr_t)obj;
    const char *k, *v;
    if (e == NULL) return 0;
    k = (*env)->GetStringUTFChars(env, key, NULL);
    v = (*env)->GetStringUTFChars(env, value, NULL);
    record(e, "notify %s %s", k, v);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return 0;
}

JNIEXPORT void JNICALL Java_com_zenvedex_tridbrowser_TriDBrowser_recvPacket(JNIEnv *env, jobject self,
        jlong obj, jint baseID1, jint baseID2, jint length, jbyteArray data) {
    char text[1024] = "";
    if (data != NULL && length > 0) {
        jsize n = length < (jint)sizeof text - 1 ? length : (jint)sizeof text - 1;
        (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)text);
        text[n] = 0;
    }
    record((Engine *)(intptr_t)obj, "packet %d %d %d %s", (int)baseID1, (int)baseID2, (int)length, text);
}

JNIEXPORT jint JNICALL Java_com_zenvedex_tridbrowser_TriDBrowser_getVersion(JNIEnv *env, jclass cls) {
    return 1;
}
