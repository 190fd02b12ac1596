/*
 * Runs one end-to-end pass. A local AdServer is started, the SDK is pointed at its port, and
 * loading an ad leads the listener to call playAd. The intent the host then started is used to
 * build the display activity, whose video is driven by hand. The run prints instead of asserting,
 * so it fails only on an exception.
 */
package biz.ixdebex.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import adserver.AdServer;

import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.listener.AdRepDisplayManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The ad SDK's example, under Robolectric: a host activity loads a display ad from the stand-in ad
 * server, plays it to the end and closes it, printing the listener's callbacks and the hits the
 * server recorded. The fake media player stands for the device's: it is told the video lasts 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    /** Lets the SDK's worker threads answer, running what they post to the main thread. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 250 times at 20 ms, about 5 s, and returns quietly on timeout; each round
        // idles the paused main looper so callbacks posted from worker threads run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showDisplayAd() throws Exception {
        AdServer server = AdServer.start();
        // These static fields are read by the SDK when it builds its requests; here they point
        // them at the local server.
        AdDeviceInfo.host = "127.0.0.1";
        AdDeviceInfo.port = String.valueOf(server.port());
        StringBuilder heard = new StringBuilder();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdRepDisplayView displayView = new AdRepDisplayView(host);
        displayView.setAppInfo(new AppInfoBuilder("8", "user-1", "video", "cpa").build());
        displayView.setAdViewListener(new AdRepDisplayManager.AdDisplayListener() {
            public void onFailedToReceiveAd(int errorCode, String error) { say("onFailedToReceiveAd " + errorCode + " " + error); }
            public void onReceiveAd() { say("onReceiveAd"); displayView.playAd(); }
            public void onClickDownload(boolean startDownload, int offerId, int affiliateId, String adPackageName) {
                say("onClickDownload " + startDownload + " " + adPackageName);
            }
            public void onShowScreen() { say("onShowScreen"); }
            public void onCloseScreen() { say("onCloseScreen"); }
            public void onViewComplete(int offerId, int affiliateId, String serial) { say("onViewComplete"); }
            public void onReadyToPlayAd() { say("onReadyToPlayAd"); }

            private void say(String line) {
                System.out.println("listener: " + line);
                heard.append(line).append('\n');
            }
        });
        displayView.loadAd();
        // Any first listener callback, success or failure, ends the wait.
        waitFor(() -> heard.length() > 0);

        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the host and its activity is built and set up by hand.
        Intent played = shadowOf(host).getNextStartedActivity();
        ActivityController<AdRepDisplayActivity> controller = Robolectric.buildActivity(AdRepDisplayActivity.class, played).setup();
        AdRepDisplayActivity activity = controller.get();
        // The shadow video view has no real media, so its duration is set to 3000 ms and its
        // prepared listener is called directly; idling 4 s of main-looper time then lets the
        // timers run past the 3 s video.
        shadowOf(activity.views.videoView).setDuration(3000);
        shadowOf(activity.views.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        activity.views.closeButton.performClick();
        controller.pause().stop().destroy();
        // The click hit arrives from another thread, so the run waits until the server has
        // recorded one before printing.
        waitFor(() -> server.hits("click").size() > 0);

        System.out.println("didAd: " + displayView.didAd());
        for (String hit : server.hits) {
            System.out.println("server: " + hit);
        }
        server.stop();
    }
}
