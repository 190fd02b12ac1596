/*
 * Sets up each ad test and tears it down afterwards. Before every test it starts a local AdServer
 * and points AdDeviceInfo's host and port at it. It also clears the static playback state,
 * listeners, shared video view and initialized flag, and builds a Robolectric host Activity. After
 * each test it stops the server. Subclasses load ads into that host, read the requests the server
 * saw through server.hits, and read every listener callback from heard as strings in arrival
 * order.
 */
package biz.ixdebex.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import adserver.AdServer;

import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.listener.AdRepDialogListener;
import biz.ixdebex.ads.listener.AdRepDisplayManager;
import biz.ixdebex.ads.listener.AdRepNativeManager;
import biz.ixdebex.ads.listener.AdRepNativePrerollManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The stand-in ad server, a host activity, and a listener that writes down every callback. */
public abstract class AdTestBase {
    AdServer server;
    Activity host;
    final Heard heard = new Heard();

    @Before
    public void startServer() throws Exception {
        server = AdServer.start();
        AdDeviceInfo.host = "127.0.0.1";
        AdDeviceInfo.port = String.valueOf(server.port());
        // These fields are static and live for the whole JVM, so without this reset a listener or
        // state left by the previous test would carry into the next one.
        AdRepDisplayActivity.playbackState = AdRepDisplayActivity.PlaybackState.NON;
        AdRepDisplayManager.listener = null;
        AdRepNativeManager.listener = null;
        AdRepNativePrerollManager.listener = null;
        AdRepRef.videoView = null;
        IxdeBexManager.initialized = false;
        // Every MediaPlayer source reports a 6000 ms duration and no preparation delay, so players
        // the ad code creates can prepare without a real media file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        AdExample.waitFor(done);
    }

    static AppInfo appInfo(String affiliateId, String custId, String adShape, String chargeType) {
        return new AppInfoBuilder(affiliateId, custId, adShape, chargeType).build();
    }

    /** The activity the host was asked to start, built and shown as the system would. */
    ActivityController<? extends Activity> started(Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent from the host's queue, so each start request
        // can be turned into a running controller only once.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    static final class Heard implements AdRepDisplayManager.AdDisplayListener, AdRepNativeManager.AdNativeListener,
            AdRepNativePrerollManager.AdRepNativePrerollListener, AdRepDialogListener {
        /**
         * Synchronized so the test thread can poll it in waitFor while callbacks are added from
         * whichever thread the ad code reports on.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        boolean has(String call) {
            return calls.contains(call);
        }

        /**
         * Each callback records a short fixed string. Failures keep their code and message,
         * downloads keep the start flag and package name, and every other argument is dropped.
         */
        public void onFailedToReceiveAd(int errorCode, String error) { calls.add("failed " + errorCode + " " + error); }
        public void onReceiveAd() { calls.add("received"); }
        public void onClickDownload(boolean start, int offerId, int affiliateId, String adPackageName) {
            calls.add("download " + start + " " + adPackageName);
        }
        public void onShowScreen() { calls.add("show"); }
        public void onCloseScreen() { calls.add("close"); }
        public void onViewComplete(int offerId, int affiliateId, String serial) { calls.add("complete"); }
        public void onReadyToPlayAd() { calls.add("ready"); }
        public void onSkip() { calls.add("skip"); }
    }
}
