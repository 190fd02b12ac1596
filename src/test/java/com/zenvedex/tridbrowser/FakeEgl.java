/*
 * Stands in for the EGL10 driver when the view's config chooser is tested. add stores a config's
 * colour, depth, stencil and sample-buffer sizes. eglChooseConfig hands the added configs back in
 * insertion order whatever attributes were asked for, and eglGetConfigAttrib answers from the
 * stored map. eglGetError reports success, and every other call returns false or null without
 * doing anything.
 */
package com.zenvedex.tridbrowser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/** The driver's configs for the config chooser: each config a map of its attributes. */
class FakeEgl implements EGL10 {
    /**
     * Kept in insertion order, which is the order eglChooseConfig reports them; package-visible so
     * a test can check the list is not empty.
     */
    final List<EGLConfig> configs = new ArrayList<EGLConfig>();
    /**
     * Keyed by identity, since each config is a fresh anonymous object that does not override
     * equals.
     */
    private final Map<EGLConfig, Map<Integer, Integer>> attributes = new HashMap<EGLConfig, Map<Integer, Integer>>();

    /**
     * Stencil is always 0; sampleBuffers is stored as EGL_SAMPLE_BUFFERS.
     */
    EGLConfig add(int r, int g, int b, int a, int depth, int sampleBuffers) {
        EGLConfig config = new EGLConfig() {};
        attributes.put(config, Map.of(EGL_RED_SIZE, r, EGL_GREEN_SIZE, g, EGL_BLUE_SIZE, b, EGL_ALPHA_SIZE, a,
                EGL_DEPTH_SIZE, depth, EGL_STENCIL_SIZE, 0, EGL_SAMPLE_BUFFERS, sampleBuffers));
        configs.add(config);
        return config;
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] out, int size, int[] count) {
        // count gets the full number even when out is null or smaller, so a caller can first ask
        // how many configs exist and then fetch them.
        count[0] = configs.size();
        // Copies at most size configs, and none when out is null.
        for (int i = 0; out != null && i < Math.min(size, configs.size()); i++) {
            out[i] = configs.get(i);
        }
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // A config not made by add gives a null map here and throws; an attribute add did not set
        // gives false.
        Integer found = attributes.get(config).get(attribute);
        if (found == null) {
            return false;
        }
        value[0] = found;
        return true;
    }

    public int eglGetError() {
        // Always reports success, so a chooser that checks for errors sees none.
        return EGL_SUCCESS;
    }

    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
    public EGLContext eglGetCurrentContext() { return null; }
    public EGLDisplay eglGetCurrentDisplay() { return null; }
    public EGLSurface eglGetCurrentSurface(int r) { return null; }
    public EGLDisplay eglGetDisplay(Object d) { return null; }
    public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
    public String eglQueryString(EGLDisplay d, int n) { return null; }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
    public boolean eglReleaseThread() { return false; }
    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
    public boolean eglTerminate(EGLDisplay d) { return false; }
    public boolean eglWaitGL() { return false; }
    public boolean eglWaitNative(int e, Object b) { return false; }
}
