/*
 * Brings up the live wallpaper's GL engine under Robolectric and checks the traffic both ways
 * between it and its scripted content. The @Before step attaches a bare wallpaper connection, runs
 * the engine's create and surface callbacks, and sizes its TriDContentsView. Tests then send
 * messages through notifyToAndroid, on that view's engine or on the floating UI's engine. They
 * read the replies from GLHost.record as lines such as "notify NAME DATA" or "touch ...", and read
 * registered receivers, window views, started activities and scheduled alarms from Robolectric
 * shadows.
 */
package com.pridavio.starpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zenvedex.tridbrowser.GLHost;
import com.zenvedex.tridbrowser.TriDBrowser;
import com.zenvedex.tridbrowser.TriDContentsView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for each test by createEngine.
     */
    private BuddyPopWallpaper.MyGLEngine engine;

    /** The system's part: the engine is attached to a wallpaper connection that is no preview. */
    private static void attach(WallpaperService.Engine engine) throws Exception {
        // Unsafe.allocateInstance makes the wrapper object without running any constructor, so
        // every field keeps its default of null, 0 or false.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        // The wrapper class is not public, so it is loaded by name.
        Class<?> wrapper = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        Field connection = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        connection.setAccessible(true);
        // The engine's private mIWallpaperEngine field is set directly, standing in for the
        // system's binding step.
        connection.set(engine, ((Unsafe) theUnsafe.get(null)).allocateInstance(wrapper));
    }

    @Before
    public void createEngine() throws Exception {
        BuddyPopWallpaper wallpaper = Robolectric.buildService(BuddyPopWallpaper.class).create().get();
        engine = (BuddyPopWallpaper.MyGLEngine) wallpaper.onCreateEngine();
        // attach runs before onCreate so that the engine's lifecycle callbacks below already find
        // a connection in place.
        attach(engine);
        engine.onCreate(engine.getSurfaceHolder());
        // The surface is created, then changed to 720 by 1280; the view is then given the same
        // size through GLHost.surface.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 720, 1280);
        GLHost.surface(wallpaperView(), 720, 1280);
    }

    private TriDContentsView wallpaperView() throws Exception {
        // The view lives in the engine's private mGLSurfaceView field, which is read reflectively.
        return (TriDContentsView) GLHost.field(engine, BuddyPopWallpaper.MyGLEngine.class, "mGLSurfaceView");
    }

    private int send(String msgType, String msgData) throws Exception {
        // Returns the engine's integer answer, which several tests assert as 0 or 1.
        return GLHost.engine(wallpaperView()).notifyToAndroid(msgType, msgData);
    }

    private List<String> record() throws Exception {
        // Returns the lines recorded so far, so tests call it again after each action to see the
        // new lines.
        return GLHost.record(app);
    }

    private View[] createFloatingUI() throws Exception {
        send("createFloatingUI", "");
        // Idling runs the UI work the message posted, so engine.view and engine.rectView exist
        // before they are sized and returned.
        shadowOf(Looper.getMainLooper()).idle();
        GLHost.surface(engine.view, 720, 1280);
        return new View[] {engine.view, engine.rectView};
    }

    @Test
    public void surfaceCreatedMakesTheEngineWithPageFpsAndReceivers() throws Exception {
        List<String> record = record();
        // On surface creation the engine loads the wallpaper page and caps the frame rate at 20.
        assertTrue(record.contains("notify _GO_TO_URL https://cdn.example/update.1.2/app/BuddyPopWallpaper.lua"));
        assertTrue(record.contains("notify _SET_LIMIT_FPS 20"));
        ShadowApplication shadowApp = shadowOf(app);
        // At least one registered receiver must match each of these four actions.
        for (String action : new String[] {"android.provider.Telephony.SMS_RECEIVED", Intent.ACTION_BATTERY_CHANGED,
                Intent.ACTION_USER_PRESENT, AudioManager.RINGER_MODE_CHANGED_ACTION}) {
            assertTrue(action, shadowApp.getRegisteredReceivers().stream().anyMatch(w -> w.intentFilter.hasAction(action)));
        }
    }

    @Test
    public void visibilityResumesAndRefreshesOrPauses() throws Exception {
        engine.onVisibilityChanged(true);
        List<String> record = record();
        // Becoming visible ends with a RefreshMyStar message whose data is empty, hence the
        // trailing space.
        assertEquals("notify RefreshMyStar ", record.get(record.size() - 1));
        engine.onVisibilityChanged(false);
        record = record();
        // Hiding sends _ON_PAUSE true and ends with _GO_TO_BACKGROUND true.
        assertTrue(record.contains("notify _ON_PAUSE true"));
        assertEquals("notify _GO_TO_BACKGROUND true", record.get(record.size() - 1));
    }

    @Test
    public void destroyedEngineStopsItsViewsGlThread() throws Exception {
        TriDContentsView view = wallpaperView();
        engine.onDestroy();
        // After onDestroy, the mDetached flag on the view's GLSurfaceView is true.
        assertTrue((Boolean) GLHost.field(view, android.opengl.GLSurfaceView.class, "mDetached"));
    }

    @Test
    public void touchesReachTheEngineOnTheNextFrame() throws Exception {
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // The touch is only queued, and nothing reaches the record until GLHost.frame runs a
        // frame.
        assertTrue(record().stream().noneMatch(l -> l.startsWith("touch")));
        GLHost.frame(wallpaperView());
        List<String> record = record();
        // x goes in the low 16 bits and y in the high 16 bits: 10 | (20 << 16) = 1310730. The down
        // is reported under both codes 513 and 1025.
        int lParam = 10 | (20 << 16);
        assertTrue(record.contains("touch 513 0 " + lParam));
        assertTrue(record.contains("touch 1025 0 " + lParam));
    }

    @Test
    public void wallpaperMessagesStartActivitiesAndAnswerTheEngine() throws Exception {
        // Each message starts the named screen, while showSMSApp starts an intent chosen by its
        // MIME type instead of a class.
        send("showMainActivity", "");
        assertEquals(BuddyPopMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        send("SHOW_PICTURES", "");
        assertEquals(BuddyPopPictureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        send("showActionPopup", "");
        assertEquals(BuddyPopPopup.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        send("showSMSApp", "");
        assertEquals("vnd.android-dir/mms-sms", shadowOf(app).getNextStartedActivity().getType());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed.app";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // CheckApp answers 1 only for a package the package manager knows.
        assertEquals(1, send("CheckApp", "com.installed.app"));
        assertEquals(0, send("CheckApp", "com.missing.app"));
        // Registering a launcher activity for the installed package gives ShowApp something to
        // start. It then answers 1 and launches that package, while an unknown package answers 0
        // and opens the url from the JSON.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.installed.app", "com.installed.app.Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.installed.app", "com.installed.app.Main"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        assertEquals(1, send("ShowApp", "{\"package\":\"com.installed.app\",\"url\":\"http://store.example/app\"}"));
        assertEquals("com.installed.app", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(0, send("ShowApp", "{\"package\":\"com.missing.app\",\"url\":\"http://store.example/app\"}"));
        assertEquals("http://store.example/app", shadowOf(app).getNextStartedActivity().getDataString());

        // The flag reads 0 at first and 1 after setSMAD stores 1.
        assertEquals(0, send("CHECK_SM_AD_STARED", ""));
        BuddyPopWallpaper.setSMAD(app, 1);
        assertEquals(1, send("CHECK_SM_AD_STARED", ""));

        // These three messages answer through notify lines rather than through the return value.
        send("setFPS", "45");
        send("GET_DEVICE_FILE_PATH", "");
        send("GET_DEVICE_VOLUME", "");
        List<String> record = record();
        assertTrue(record.contains("notify _SET_LIMIT_FPS 45"));
        assertTrue(record.contains("notify GET_DEVICE_FILE_PATH_RESULT " + app.getFilesDir().getAbsolutePath()));
        // The volume is reported as JSON that begins with ringerMode.
        assertTrue(record.stream().anyMatch(l -> l.startsWith("notify CHANGED_DEVICE_VOLUME {\"ringerMode\":")));
    }

    @Test
    public void floatingUiIsAddedMovedReloadedAndClosed() throws Exception {
        View[] overlay = createFloatingUI();
        WindowManager windowManager = (WindowManager) app.getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // Both the floating view and its rect view are added as windows.
        assertTrue(views.contains(overlay[0]) && views.contains(overlay[1]));
        // The floating UI loads its own page.
        assertTrue(record().contains("notify _GO_TO_URL https://cdn.example/update.1.2/app/BuddyPopFloatingUI.lua"));

        // The JSON fields x, y, w and h become the rect view's layout x, y, width and height once
        // the main looper is idled.
        send("changePosition", "{\"x\":10,\"y\":20,\"w\":300,\"h\":40}");
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay[1].getLayoutParams();
        assertEquals(10, params.x);
        assertEquals(20, params.y);
        assertEquals(300, params.width);
        assertEquals(40, params.height);

        // before is the record's length before resetRect, so get(before) is the first line it
        // adds, a reload of the floating UI page.
        int before = record().size();
        send("resetRect", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notify _GO_TO_URL https://cdn.example/update.1.2/app/BuddyPopFloatingUI.lua", record().get(before));

        // Back pressed on the rect view shows up in the record as backPressed with empty data.
        overlay[1].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(record().contains("notify backPressed "));

        // SM_AD_Shown sent from the floating UI's engine sets the flag that the wallpaper engine
        // reports through CHECK_SM_AD_STARED.
        TriDBrowser overlayEngine = GLHost.engine(engine.view);
        overlayEngine.notifyToAndroid("SM_AD_Shown", "");
        assertEquals(1, send("CHECK_SM_AD_STARED", ""));

        // Destroying the surface removes both windows, clears the two view fields and sets the
        // flag back to 0.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertNull(engine.view);
        assertNull(engine.rectView);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
        assertEquals(0, send("CHECK_SM_AD_STARED", ""));
    }

    @Test
    public void floatingUiMessagesReachTheirTargets() throws Exception {
        createFloatingUI();
        TriDBrowser overlay = GLHost.engine(engine.view);
        // On messages from the floating UI's engine, SHOW_WEB opens the given url and
        // SHOW_PICTURES opens the picture screen.
        overlay.notifyToAndroid("SHOW_WEB", "http://web.example/");
        assertEquals("http://web.example/", shadowOf(app).getNextStartedActivity().getDataString());
        overlay.notifyToAndroid("SHOW_PICTURES", "");
        assertEquals(BuddyPopPictureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // showAvatar shows up as showAvatarFromFloatUI, and setFPS and GET_DEVICE_FILE_PATH are
        // answered as they are for the wallpaper engine.
        overlay.notifyToAndroid("showAvatar", "");
        overlay.notifyToAndroid("setFPS", "15");
        overlay.notifyToAndroid("GET_DEVICE_FILE_PATH", "");
        // SET_ALARM with this JSON leaves an alarm scheduled in the AlarmManager.
        overlay.notifyToAndroid("SET_ALARM", "{\"id\":1,\"time\":100,\"title\":\"t\",\"text\":\"x\"}");
        List<String> record = record();
        assertTrue(record.contains("notify showAvatarFromFloatUI "));
        assertTrue(record.contains("notify _SET_LIMIT_FPS 15"));
        assertTrue(record.contains("notify GET_DEVICE_FILE_PATH_RESULT " + app.getFilesDir().getAbsolutePath()));
        assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void deviceEventsReachTheEngine() throws Exception {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // Level 30 on a scale of 60 is expected as 50, a percentage, and the charging status as 1.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        // Idling delivers the four broadcasts to the receivers registered at surface creation.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> record = record();
        assertTrue(record.contains("notify messageReceived "));
        assertTrue(record.contains("notify batteryReceived {\"level\":50,\"charging\":1}"));
        assertTrue(record.contains("notify screenUnLockReceived "));
        assertTrue(record.stream().anyMatch(l -> l.startsWith("notify CHANGED_DEVICE_VOLUME")));
    }
}
