package com.zenvedex.tridbrowser;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric, where GLSurfaceView's GL thread dies for want of EGL: calls
 * a view's Renderer as the GL thread would, reaches its engine as the native side would, and reads
 * what the stand-in engine recorded.
 */
public final class GLHost {

    public static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static GLSurfaceView.Renderer renderer(TriDContentsView view) throws Exception {
        return (GLSurfaceView.Renderer) field(view, TriDContentsView.class, "myRenderer");
    }

    public static TriDBrowser engine(TriDContentsView view) throws Exception {
        return (TriDBrowser) field(view, TriDContentsView.class, "engineAPI");
    }

    /** The GL thread's part: a surface size, then one frame. */
    public static void surface(TriDContentsView view, int width, int height) throws Exception {
        renderer(view).onSurfaceChanged(null, width, height);
        frame(view);
    }

    /** One frame: the events queued for the GL thread, then the renderer's draw. */
    public static void frame(TriDContentsView view) throws Exception {
        Object glThread = field(view, GLSurfaceView.class, "mGLThread");
        @SuppressWarnings("unchecked")
        List<Runnable> queue = (List<Runnable>) field(glThread, glThread.getClass(), "mEventQueue");
        List<Runnable> events;
        synchronized (queue) {
            events = new ArrayList<Runnable>(queue);
            queue.clear();
        }
        for (Runnable event : events) {
            event.run();
        }
        renderer(view).onDrawFrame(null);
    }

    public static File recordFile(Context context) {
        return new File(context.getFilesDir(), "resource/engine.log");
    }

    /** The lines the stand-in engine recorded, oldest first. */
    public static List<String> record(Context context) throws Exception {
        File file = recordFile(context);
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
    }
}
