/*
 * Robolectric tests of how the engine starts, exchanges messages and shuts down. Making the view
 * copies the common Lua files, and the first surface size sends init and a go-to-URL for the start
 * page. An app package is unpacked from the assets only once, and notify calls from other threads
 * reach the engine on a later frame. Other tests cover messages the engine answers itself,
 * hit-test rectangles, pause and resume, device loss, uninit, and system and account info. Checks
 * read host.record(), an ordered list of lines such as init, size and notify entries.
 */
package com.zenvedex.tridbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Test
    public void viewMakesEngineCopiesCommonFilesAndGoesToStartPageOnFirstSize() throws Exception {
        // No app id, so the start page is the given URL, with a JSON argument.
        Host host = new Host(null, "http://cdn.example/app/Start.lua", "{\"a\":1}");
        // Making the view alone creates the engine and copies _TriDCommon.lua and dkjson.lua, but
        // nothing is recorded until a surface exists.
        assertNotNull(host.engine());
        assertTrue(new File(host.activity.getFilesDir(), "_TriDCommon.lua").exists());
        assertTrue(new File(host.activity.getFilesDir(), "dkjson.lua").exists());
        assertTrue(host.record().isEmpty());

        // The surface is first 480x800, then the renderer is told 800x480.
        GLHost.surface(host.view, 480, 800);
        GLHost.renderer(host.view).onSurfaceChanged(null, 800, 480);
        List<String> record = host.record();
        // The first line is init with the files directory and the first size, 480 800; the second
        // is the go-to-URL notify with the page quoted and then the argument.
        assertTrue(record.get(0).startsWith("init " + host.activity.getFilesDir()));
        assertTrue(record.get(0).endsWith(" 480 800"));
        assertEquals("notify _GO_TO_URL \"http://cdn.example/app/Start.lua\" {\"a\":1}", record.get(1));
        // The last two lines come from the second size: size 800 480, then CHANGE_VIEW_SIZE with
        // empty data.
        assertEquals("size 800 480", record.get(record.size() - 2));
        assertEquals("notify CHANGE_VIEW_SIZE ", record.get(record.size() - 1));
    }

    @Test
    public void appPackageIsExtractedFromAssetsOnceWithLowMemoryFiles() throws Exception {
        // With an app id, the package of that name is unpacked from the assets into
        // filesDir/sampleapp while the view is made.
        Host host = new Host("sampleapp", "main.lua", "");
        File dir = host.activity.getFilesDir();
        File page = new File(dir, "sampleapp/main.lua");
        // On two or fewer processors the low-memory copy of the page is expected instead of the
        // normal one.
        String expected = Runtime.getRuntime().availableProcessors() <= 2
                ? "-- sample app page, low-memory version" : "-- sample app page";
        assertEquals(expected, new String(Files.readAllBytes(page.toPath())).trim());
        assertEquals("picture", new String(Files.readAllBytes(new File(dir, "sampleapp/img/star.txt").toPath())).trim());
        // A marker named with the app id and 1.2 is left beside the package.
        assertTrue(new File(dir, "sampleapp.1.2.info").exists());

        // With the marker present, a second extractPackage does nothing: the deleted page is not
        // restored and no progress is reported.
        page.delete();
        List<Integer> progress = new ArrayList<Integer>();
        TriDBrowser.extractPackage(host.activity, dir.getPath(), dir.getPath(), "sampleapp", false, progress::add);
        assertFalse(page.exists());
        assertTrue(progress.isEmpty());

        GLHost.surface(host.view, 480, 800);
        // For a package the start page is a local path, sent unquoted, unlike the URL case.
        assertEquals("notify _GO_TO_URL " + dir + "/sampleapp/main.lua", host.record().get(1));
    }

    @Test
    public void badPackagesReportFailureAndLeaveNoMarker() throws Exception {
        Host host = new Host();
        File dir = host.activity.getFilesDir();
        // An app id with no package in the assets must leave no marker.
        TriDBrowser.extractPackage(host.activity, dir.getPath(), dir.getPath(), "missingapp", false, null);
        assertFalse(new File(dir, "missingapp.1.2.info").exists());

        // These bytes cannot be unpacked, and unzipFile must report false for them.
        byte[] broken = {'P', 'K', 3, 4, 20, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 5, 0, 0, 0, 1, 0, 0, 0, 'a',
                -1, -1, -1, -1, -1};
        assertFalse(TriDBrowser.unzipFile(new ByteArrayInputStream(broken), dir.getPath(), "broken", broken.length, null));
    }

    @Test
    public void notifyFromAnotherThreadWaitsForTheNextFrame() throws Exception {
        Host host = new Host();
        GLHost.surface(host.view, 480, 800);
        // A notify from a thread other than the GL one is queued: it is missing from the record
        // after that thread ends and appears only after the next frame.
        Thread sender = new Thread(() -> host.view.notify("FROM_UI", "1", false));
        sender.start();
        sender.join();
        assertFalse(host.record().contains("notify FROM_UI 1"));
        GLHost.frame(host.view);
        assertTrue(host.record().contains("notify FROM_UI 1"));

        // With the last argument true the caller waits for the engine's answer; the arrays carry
        // the answer and the wait time out of the lambda.
        int[] answer = {-1};
        long[] waited = {0};
        Thread asker = new Thread(() -> {
            long start = System.currentTimeMillis();
            answer[0] = host.view.notify("ASK", "", true);
            waited[0] = System.currentTimeMillis() - start;
        });
        asker.start();
        // Frames are drawn until the queued ASK reaches the engine, and that is what releases the
        // waiting thread.
        while (!host.record().contains("notify ASK ")) {
            Thread.sleep(20);
            GLHost.frame(host.view);
        }
        asker.join();
        // An answer of 0 in under 900 ms shows it came from a frame and not from a time-out.
        assertEquals(0, answer[0]);
        assertTrue("timed out instead of getting the engine's answer", waited[0] < 900);

        // callAfterRender also waits for the next frame, even when called on this thread.
        host.view.callAfterRender("AFTER");
        assertFalse(host.record().contains("notify AFTER "));
        GLHost.frame(host.view);
        assertTrue(host.record().contains("notify AFTER "));
    }

    @Test
    public void notifyToAndroidHandlesItsOwnMessagesAndHandsOnTheRest() throws Exception {
        Host host = new Host();
        GLHost.surface(host.view, 480, 800);
        TriDBrowser engine = host.engine();

        // _SHOW_WEB_ starts a VIEW intent for the URL and returns 0.
        assertEquals(0, engine.notifyToAndroid("_SHOW_WEB_", "http://web.example/"));
        Intent web = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://web.example/", web.getDataString());

        // Unreachable URLs give -1 for both download-size queries.
        assertEquals(-1, engine.notifyToAndroid("_GET_DOWNLOAD_SIZE", "http://nothing.example/"));
        assertEquals(-1, engine.notifyToAndroid("_GET_DOWNLOAD_FULLSIZE", "http://nothing.example/"));
        // _GET_MY_DIR answers by notifying _SET_MY_DIR with the app's source directory.
        engine.notifyToAndroid("_GET_MY_DIR", "");
        assertTrue(host.record().contains("notify _SET_MY_DIR " + host.activity.getApplicationInfo().sourceDir));

        // Every point passes until _CHECK_HIT_TEST true is sent; after that only points inside a
        // registered rectangle pass (rectangle 1 from 0,0 with 10,10 holds 5,5 but not 15,5), and
        // resetting rectangle 1 removes it.
        assertTrue(engine.checkHitTest(5, 5));
        engine.notifyToAndroid("_CHECK_HIT_TEST", "true");
        assertFalse(engine.checkHitTest(5, 5));
        engine.setGUIRectForHitTest(1, 0, 0, 10, 10);
        assertTrue(engine.checkHitTest(5, 5));
        assertFalse(engine.checkHitTest(15, 5));
        engine.resetGUIRectForHitTest(1);
        assertFalse(engine.checkHitTest(5, 5));

        // A message the engine does not handle goes to the app's listener, and the listener's
        // return value of 7 comes back to the caller.
        assertEquals(7, engine.notifyToAndroid("custom", "data"));
        assertEquals("custom data", host.heard.get(host.heard.size() - 1));
    }

    @Test
    public void pauseResumeDeviceLostAndUninit() throws Exception {
        Host host = new Host();
        GLHost.surface(host.view, 480, 800);
        host.view.onPause();
        host.view.onResume();
        List<String> record = host.record();
        // Pause and then resume must send these four notifies in exactly this order.
        int at = record.indexOf("notify _ON_PAUSE true");
        assertEquals(List.of("notify _ON_PAUSE true", "notify _GO_TO_BACKGROUND true",
                "notify _GO_TO_BACKGROUND false", "notify _ON_PAUSE false"), record.subList(at, at + 4));

        // What the view's EGL context factory does for a new context and for a lost one.
        TriDBrowser engine = host.engine();
        // After initFordeviceLost, the next surface sends _DEVICE_LOST false and then the size
        // change.
        engine.initFordeviceLost();
        GLHost.surface(host.view, 480, 800);
        record = host.record();
        assertEquals(List.of("notify _DEVICE_LOST false", "size 480 800", "notify CHANGE_VIEW_SIZE "),
                record.subList(record.size() - 3, record.size()));
        // While the activity lives, deviceLost notifies _DEVICE_LOST true.
        engine.deviceLost();
        assertEquals("notify _DEVICE_LOST true", host.record().get(host.record().size() - 1));

        // Once activityDestroyed has been called, deviceLost uninits the engine instead, recording
        // the number of frames drawn.
        host.view.activityDestroyed();
        engine.deviceLost();
        assertTrue(host.record().get(host.record().size() - 1).startsWith("uninit frames="));
    }

    @Test
    public void uninitAllReleasesTheEngine() throws Exception {
        Host host = new Host();
        GLHost.surface(host.view, 480, 800);
        // uninit(true) must record frames=1, and after it notify returns -1.
        host.view.uninit(true);
        assertEquals("uninit frames=1", host.record().get(host.record().size() - 1));
        assertEquals(-1, host.view.notify("AFTER_UNINIT", "", false));
    }

    @Test
    public void systemAndAccountInfo() throws Exception {
        Host host = new Host();
        TriDBrowser engine = host.engine();
        // System info is seven tab-separated fields: SDK level first, package name fourth, 1.2
        // sixth and processor count seventh.
        String[] system = engine.getSystemInfo(0, "").split("\t");
        assertEquals(7, system.length);
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), system[0]);
        assertEquals("com.pridavio.starpop", system[3]);
        assertEquals("1.2", system[5]);
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), system[6]);

        // Type 1 stores named values: nickname reads back as set, and an empty value reads back as
        // empty. Idling then runs whatever is still queued on the main looper.
        engine.setSystemInfo(1, "nickname", "Kim");
        assertEquals("Kim", engine.getSystemInfo(1, "nickname"));
        engine.setSystemInfo(1, "nickname", "");
        assertEquals("", engine.getSystemInfo(1, "nickname"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
