package com.pridavio.starpop;

import android.service.wallpaper.WallpaperService;

import com.zenvedex.tridbrowser.GLHost;
import com.zenvedex.tridbrowser.TriDContentsView;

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

    @Test
    public void start() throws Exception {
        BuddyPopMainActivity activity = Robolectric.buildActivity(BuddyPopMainActivity.class).setup().get();
        GLHost.surface(activity.view, 720, 1280);

        BuddyPopWallpaper wallpaper = Robolectric.buildService(BuddyPopWallpaper.class).create().get();
        WallpaperService.Engine engine = wallpaper.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 720, 1280);
        engine.onVisibilityChanged(true);
        GLHost.surface((TriDContentsView) GLHost.field(engine, BuddyPopWallpaper.MyGLEngine.class, "mGLSurfaceView"), 720, 1280);

        System.out.println("== What the engine received (" + GLHost.recordFile(RuntimeEnvironment.getApplication()) + "):");
        for (String line : GLHost.record(RuntimeEnvironment.getApplication())) {
            System.out.println(line);
        }
    }
}
