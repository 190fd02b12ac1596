package com.pridavio.starpop;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

import com.zenvedex.tridbrowser.TriDContentsView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the system would: the launcher activity, then the live
 * wallpaper's engine with a surface and visibility. The GL thread's part (a surface size, a frame)
 * is done here for each engine view, then the lines the stand-in engine recorded are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static GLSurfaceView.Renderer renderer(TriDContentsView view) throws Exception {
        Field field = TriDContentsView.class.getDeclaredField("myRenderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(view);
    }

    static void glThread(TriDContentsView view, int width, int height) throws Exception {
        GLSurfaceView.Renderer renderer = renderer(view);
        renderer.onSurfaceChanged(null, width, height);
        renderer.onDrawFrame(null);
    }

    @Test
    public void start() throws Exception {
        BuddyPopMainActivity activity = Robolectric.buildActivity(BuddyPopMainActivity.class).setup().get();
        glThread(activity.view, 720, 1280);

        BuddyPopWallpaper wallpaper = Robolectric.buildService(BuddyPopWallpaper.class).create().get();
        WallpaperService.Engine engine = wallpaper.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 720, 1280);
        engine.onVisibilityChanged(true);
        Field field = BuddyPopWallpaper.MyGLEngine.class.getDeclaredField("mGLSurfaceView");
        field.setAccessible(true);
        glThread((TriDContentsView) field.get(engine), 720, 1280);

        File record = new File(RuntimeEnvironment.getApplication().getFilesDir(), "resource/engine.log");
        System.out.println("== What the engine received (" + record + "):");
        for (String line : Files.readAllLines(record.toPath())) {
            System.out.println(line);
        }
    }
}
