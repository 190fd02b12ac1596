/*
 * Tests TriDContentsView's input handling against its TriDBrowser engine, through a Host that
 * supplies an activity, the view and a record of what the engine received. Touch, sensor and key
 * input is handed to the view, and it appears in the record only after GLHost.frame runs a frame,
 * as "touch MSG WPARAM LPARAM" or "notify NAME DATA" lines. Engine messages sent with
 * notifyToAndroid drive the view the other way, for example showing or hiding its edit box once
 * the main looper is idled.
 */
package com.zenvedex.tridbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class EngineInputTest {

    /**
     * Packs x into the low 16 bits and y into the high 16, masking each so that negatives wrap:
     * lParam(12, 22) = 12 | (22 << 16) = 1441804.
     */
    private static int lParam(int x, int y) {
        return (x & 0xffff) | ((y & 0xffff) << 16);
    }

    /**
     * Builds one event with a pointer for each (x, y) pair, with pointer ids counting up from 0;
     * integer division drops an odd trailing value.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, precision is 1 on each axis, and meta, button,
        // device, edge, source and flags are all zero.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static List<String> touches(Host host) throws Exception {
        return host.record().stream().filter(l -> l.startsWith("touch")).collect(Collectors.toList());
    }

    private static Host ready() throws Exception {
        Host host = new Host();
        // Every test works on a 480 by 800 surface.
        GLHost.surface(host.view, 480, 800);
        return host;
    }

    @Test
    public void touchBecomesButtonAndTouchMessagesWithMovesCoalescedOnTheNextFrame() throws Exception {
        Host host = ready();
        host.view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        host.view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
        host.view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22));
        host.view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22));
        host.view.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
        // Nothing is recorded before a frame runs.
        assertTrue(touches(host).isEmpty());

        GLHost.frame(host.view);
        // The three moves collapse into a single 512 line at the last position (12, 22) with
        // wParam 1, while the down and the up each give a pair of lines at their own points.
        assertEquals(List.of(
                "touch 513 0 " + lParam(10, 20), "touch 1025 0 " + lParam(10, 20),
                "touch 512 1 " + lParam(12, 22), "touch 1026 0 " + lParam(12, 22),
                "touch 514 0 " + lParam(12, 22), "touch 1027 0 " + lParam(12, 22)), touches(host));
    }

    @Test
    public void twoFingersMoveWithTheMiddleButtonUntilTheSpreadBecomesWheel() throws Exception {
        Host host = ready();
        host.view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A second finger, pointer index 1, goes down at (200, 100) while the first stays at (100,
        // 100).
        host.view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        GLHost.frame(host.view);
        host.view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 205, 100));
        GLHost.frame(host.view);
        host.view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 260, 100));
        GLHost.frame(host.view);

        List<String> touches = touches(host);
        // Expected lines are the second finger's down under 1025 with wParam 1, a 512 move with
        // wParam 16 at x 152 after a 5 pixel spread, and, once the spread grows by 60, a 522 line
        // with 660 in its high word at x 180. The values 152 and 180 are the integer midpoints of
        // 100 and 205 and of 100 and 260.
        assertTrue(touches.contains("touch 1025 1 " + lParam(200, 100)));
        assertTrue(touches.contains("touch 512 16 " + lParam(152, 100)));
        assertTrue(touches.contains("touch 522 " + ((660 & 0xffff) << 16) + " " + lParam(180, 100)));
        assertTrue(touches.contains("touch 1026 1 " + lParam(260, 100)));
    }

    @Test
    public void absoluteCoordinatesAndHitTestGate() throws Exception {
        Host host = ready();
        // With relative coordinates off, the expected lParam below is built from the event's raw
        // coordinates.
        host.view.useRelativeCoord = false;
        MotionEvent down = touch(MotionEvent.ACTION_DOWN, 50, 60);
        // The event is offset before dispatch, so its local and raw positions need not match.
        down.offsetLocation(-10, -10);
        host.view.onTouchEvent(down);
        GLHost.frame(host.view);
        assertEquals("touch 513 0 " + lParam((int) down.getRawX(), (int) down.getRawY()), touches(host).get(0));

        TriDBrowser engine = host.engine();
        // Hit testing is turned on and GUI rect 1 is set from (0, 0, 30, 30). A down at (100, 100)
        // is refused with false and never recorded, while a down at (10, 10) is accepted.
        engine.notifyToAndroid("_CHECK_HIT_TEST", "true");
        engine.setGUIRectForHitTest(1, 0, 0, 30, 30);
        assertFalse(host.view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100)));
        assertTrue(host.view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
        GLHost.frame(host.view);
        List<String> touches = touches(host);
        assertEquals("touch 1025 0 " + lParam(10, 10), touches.get(touches.size() - 1));
        assertFalse(touches.contains("touch 513 0 " + lParam(100, 100)));

        // An up outside the rect is still accepted and is recorded as a 514 and 1027 pair.
        assertTrue(host.view.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100)));
        GLHost.frame(host.view);
        touches = touches(host);
        assertEquals(List.of("touch 514 0 " + lParam(100, 100), "touch 1027 0 " + lParam(100, 100)),
                touches.subList(touches.size() - 2, touches.size()));

        // After uninit(true) the view refuses both downs and ups.
        host.view.uninit(true);
        assertFalse(host.view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
        assertFalse(host.view.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10)));
    }

    /**
     * Sends one accelerometer reading, stamped with the current time, to the registered listeners,
     * then runs a frame so that the reading reaches the record.
     */
    private static void accelerate(Host host, float x, float y, float z) throws Exception {
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        GLHost.frame(host.view);
    }

    private static List<String> accelerations(Host host) throws Exception {
        return host.record().stream().filter(l -> l.startsWith("notify _SENSOR_ACCELERATION")).collect(Collectors.toList());
    }

    private static Host withAccelerometer() throws Exception {
        // The accelerometer is added before ready() creates the Host, so the view finds a default
        // accelerometer.
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return ready();
    }

    @Test
    public void accelerationPastTheThresholdAndIntervalReachesTheEngine() throws Exception {
        Host host = withAccelerometer();
        // The first reading is reported and the one right after it is not. After 40 ms a change of
        // 0.01 is not reported, and after another 40 ms a full change is. The asserted lines pair
        // 9.81 on an axis with -1.0 and 0 with -0.0.
        accelerate(host, 0, 0, 9.81f);
        accelerate(host, 9.81f, 0, 9.81f);
        Thread.sleep(40);
        accelerate(host, 0.01f, 0, 9.81f);
        Thread.sleep(40);
        accelerate(host, 9.81f, 0, 9.81f);
        assertEquals(List.of("notify _SENSOR_ACCELERATION -0.0 -0.0 -1.0", "notify _SENSOR_ACCELERATION -1.0 -0.0 -1.0"),
                accelerations(host));
    }

    @Test
    @Config(qualifiers = "land")
    public void naturalLandscapeDeviceSwapsTheAxes() throws Exception {
        // On a landscape screen at rotation 0, the 9.81 on x is expected on the second axis as
        // 1.0.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        Host host = withAccelerometer();
        accelerate(host, 9.81f, 0, 0);
        assertEquals(List.of("notify _SENSOR_ACCELERATION -0.0 1.0 -0.0"), accelerations(host));
    }

    @Test
    public void keyboardShowsTextSendsCompositionEnterAndHides() throws Exception {
        Host host = ready();
        TriDBrowser engine = host.engine();
        // _SHOW_KEYBOARD puts its data in the edit box and makes the box visible once the main
        // looper is idled.
        engine.notifyToAndroid("_SHOW_KEYBOARD", "abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", host.view.editBox.getText().toString());
        assertEquals(View.VISIBLE, host.view.editBox.getVisibility());
        host.view.editBox.setText("abcd");
        // After the edit, Enter down and up give composition messages for both texts and exactly
        // one "touch 256 13 0" line.
        host.view.editBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        host.view.editBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        List<String> record = host.record();
        assertTrue(record.contains("notify _SET_IME_COMPOSITION abc"));
        assertTrue(record.contains("notify _SET_IME_COMPOSITION abcd"));
        assertEquals(1, record.stream().filter("touch 256 13 0"::equals).count());

        engine.notifyToAndroid("_HIDE_KEYBOARD", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, host.view.editBox.getVisibility());

        engine.notifyToAndroid("_SHOW_KEYBOARD", "");
        // With hiding blocked, _HIDE_KEYBOARD leaves the edit box visible.
        host.view.blockHideKeyboard(true);
        engine.notifyToAndroid("_HIDE_KEYBOARD", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, host.view.editBox.getVisibility());
    }
}
