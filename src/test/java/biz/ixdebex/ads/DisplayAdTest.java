/*
 * Drives the full-screen display ad against the local server: loading, refused and invalid
 * requests, and playback in AdRepDisplayActivity with skip dialog, mute and close. It also covers
 * countdown completion and rewards, preparing mode, the landing page's script bridge, and the
 * IxdeBexManager bridge that reports through log lines. Helpers load an ad and wait for its first
 * callback, start playback and fire the video's prepared listener by hand, advance the main
 * looper's clock, and answer the skip dialog. Results are read from server.hits, heard.calls,
 * static fields and the activity's views.
 */
package biz.ixdebex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import biz.ixdebex.ads.view.DisplayWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DisplayAdTest extends AdTestBase {

    /**
     * Counts calls before loadAd so the wait ends at the first new callback, success or failure,
     * even when earlier loads in the same test already recorded some.
     */
    private AdRepDisplayView load(AppInfo appInfo) throws Exception {
        AdRepDisplayView view = new AdRepDisplayView(host);
        view.setAppInfo(appInfo);
        view.setAdViewListener(heard);
        int before = heard.calls.size();
        view.loadAd();
        waitFor(() -> heard.calls.size() > before);
        return view;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<AdRepDisplayActivity> play(AdRepDisplayView view, int videoMillis) {
        view.playAd();
        // The cast is unchecked because started returns a wildcard controller; playAd is expected
        // to have asked the host to start AdRepDisplayActivity.
        ActivityController<AdRepDisplayActivity> controller = (ActivityController<AdRepDisplayActivity>) started(AdRepDisplayActivity.class);
        AdRepDisplayActivity activity = controller.get();
        // The shadow video never prepares by itself, so the duration is set first and onPrepared
        // is fired by hand, as the platform would after loading the media.
        shadowOf(activity.views.videoView).setDuration(videoMillis);
        shadowOf(activity.views.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        return controller;
    }

    private static void elapse(double seconds) {
        // Converts seconds to milliseconds, e.g. 3.5 becomes 3500, and runs every main-looper task
        // due in that span, which is what moves the ad's timers forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private static void answerSkipDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle runs the tasks the button's handler posted, so their state changes are visible to
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadReportsTheAdOrTheServersRefusal() throws Exception {
        // Affiliate 8 is known to the server and yields one received call; affiliate 99 yields the
        // server's 404 and its message. Both requests reach the server, and the first carries its
        // query parameters in this order.
        load(appInfo("8", "user-1", "video", "cpa"));
        assertEquals(List.of("received"), heard.calls);
        heard.calls.clear();
        load(appInfo("99", "user-1", "video", "cpa"));
        assertEquals(List.of("failed 404 Unknown affiliate 99"), heard.calls);
        assertEquals(2, server.hits("request").size());
        assertTrue(server.hits("request").get(0).startsWith("/video/cpa/request?affiliate_id=8&cust_id=user-1&platform=Android"));
    }

    @Test
    public void badParametersSendNoRequestAndReportFailure() throws Exception {
        // A blank customer id, an unknown shape, an unknown charge type and an empty affiliate are
        // each rejected locally and reported as code 500.
        load(appInfo("8", " ", "video", "cpa"));
        load(appInfo("8", "user-1", "poster", "cpa"));
        load(appInfo("8", "user-1", "video", "free"));
        load(appInfo("", "user-1", "video", "cpa"));
        assertEquals(4, heard.calls.size());
        assertTrue(heard.calls.stream().allMatch(call -> call.startsWith("failed 500")));
        // hits is empty, so none of the four calls reached the server.
        assertTrue(server.hits.isEmpty());
    }

    @Test
    public void playedAdImpressesOnceSkipsMutesAndClosesWithItsPlayRate() throws Exception {
        // The space in the customer id checks that it is form-encoded as a plus sign in the
        // impression URL.
        AdRepDisplayView view = load(appInfo("8", "user 1", "video", "cpa"));
        ActivityController<AdRepDisplayActivity> controller = play(view, 6000);
        AdRepDisplayActivity activity = controller.get();
        assertEquals("display", activity.adType);
        assertTrue(heard.has("show"));
        // Firing prepared a second time must not send a second impression.
        shadowOf(activity.views.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        waitFor(() -> server.hits("impress").size() > 0);
        assertEquals(1, server.hits("impress").size());
        assertTrue(server.hits("impress").get(0).contains("cust_id=user+1"));

        // The skip button stays hidden at first and becomes visible after 3.5 s of looper time.
        assertEquals(View.INVISIBLE, activity.views.skipButton.getVisibility());
        elapse(3.5);
        assertEquals(View.VISIBLE, activity.views.skipButton.getVisibility());

        // The first tap mutes and tags the button OFF; the second tags it ON again.
        activity.views.soundButton.performClick();
        assertEquals("OFF", activity.views.soundButton.getTag());
        assertTrue(activity.soundMuted);
        activity.views.soundButton.performClick();
        assertEquals("ON", activity.views.soundButton.getTag());

        // Skipping enters PAUSE_DLG. While the dialog is open, pausing and resuming the activity
        // and preparing the video again must leave it stopped; the negative button resumes
        // playback.
        activity.views.skipButton.performClick();
        assertEquals(AdRepDisplayActivity.PlaybackState.PAUSE_DLG, AdRepDisplayActivity.playbackState);
        controller.pause().resume();
        shadowOf(activity.views.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(activity.views.videoView.isPlaying());
        answerSkipDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.views.videoView.isPlaying());
        assertEquals(AdRepDisplayActivity.PlaybackState.PLAYING, AdRepDisplayActivity.playbackState);

        // The positive button stops playback and shows the landing page with a laid-out close
        // button. play_rate lies strictly between 0 and 100 because the video was cut short.
        activity.views.skipButton.performClick();
        answerSkipDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AdRepDisplayActivity.PlaybackState.STOPED, AdRepDisplayActivity.playbackState);
        assertEquals(View.VISIBLE, activity.views.webContainer.getVisibility());
        assertTrue(activity.views.closeButton.getLeft() > 0);
        assertEquals(server.base() + "/landing.html", shadowOf(activity.views.webView).getLastLoadedUrl());
        int playRate = activity.views.webView.playRate();
        assertTrue(playRate > 0 && playRate < 100);

        // Closing finishes the activity and reports a download callback with start false. close is
        // recorded once the activity is destroyed, and the click hit carries action close with the
        // same play rate.
        activity.views.closeButton.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(heard.has("download false com.example.starquest"));
        controller.pause().stop().destroy();
        assertTrue(heard.has("close"));
        waitFor(() -> server.hits("click").size() > 0);
        assertTrue(server.hits("click").get(0).contains("&action=close&play_rate=" + playRate));
        // didAd stays true after the ad until resetAdState clears it, and a skipped view sends no
        // reward.
        assertTrue(view.didAd());
        view.resetAdState();
        assertFalse(view.didAd());
        assertTrue(server.hits("reward").isEmpty());
    }

    @Test
    public void countdownEndCompletesTheViewAndRewardsIt() throws Exception {
        AdRepDisplayView view = load(appInfo("8", "user-1", "video", "cpa"));
        // A 3000 ms video with 4 s elapsed lets the countdown run out, which completes the view.
        ActivityController<AdRepDisplayActivity> controller = play(view, 3000);
        AdRepDisplayActivity activity = controller.get();
        elapse(4);
        assertTrue(heard.has("complete"));
        // After completion, stopping and preparing again must not restart the video, and the
        // landing page stays shown.
        activity.views.videoView.stopPlayback();
        controller.pause().resume();
        shadowOf(activity.views.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(activity.views.videoView.isPlaying());
        assertEquals(View.VISIBLE, activity.views.webContainer.getVisibility());
        waitFor(() -> server.hits("reward").size() > 0);
        // The reward hit carries view_complete and skip_time=2, and a close after full playback
        // sends play_rate=100.
        assertTrue(server.hits("reward").get(0).contains("&reward_type=view_complete&skip_time=2"));
        activity.views.closeButton.performClick();
        waitFor(() -> server.hits("click").size() > 0);
        assertTrue(server.hits("click").get(0).endsWith("&action=close&play_rate=100"));

        // finish on the view ends the activity and clears the static instance.
        view.finish();
        assertTrue(activity.isFinishing());
        assertEquals(null, AdRepDisplayActivity.instance);
    }

    @Test
    public void preparingModeBuffersThenPlaysAsDisplayEvent() throws Exception {
        AdRepDisplayView view = new AdRepDisplayView(host);
        view.setAppInfo(appInfo("8", "user-1", "video", "cpa"));
        view.setAdViewListener(heard);
        // In preparing mode the ad buffers after loading and reports ready after received;
        // maxDuration is 6, the 6000 ms media duration in seconds.
        view.setWaitPreparingMode();
        assertTrue(view.isPreparingMode());
        view.loadAd();
        waitFor(() -> heard.has("ready"));
        assertEquals(List.of("received", "ready"), heard.calls);
        assertEquals(6, AdRepRef.videoView.maxDuration);

        view.playAd();
        // peek leaves the intent queued so started can consume it next; this launch uses adType
        // display-event and carries maxDuration.
        Intent intent = shadowOf(host).peekNextStartedActivity();
        assertEquals("display-event", intent.getStringExtra("adType"));
        assertEquals(6, intent.getIntExtra("maxDuration", 0));
        ActivityController<? extends android.app.Activity> controller = started(AdRepDisplayActivity.class);
        waitFor(() -> server.hits("impress").size() > 0);
        assertEquals(1, server.hits("impress").size());

        // The buffered video is kept in AdRepRef.videoView, and the activity's pause and resume
        // pause and resume it.
        AdRepVideoView2 video = AdRepRef.videoView;
        video.start();
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertTrue(video.isPlaying());
    }

    /**
     * Reads a private field by reflection; getDeclaredField only finds fields declared on the
     * object's runtime class itself, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void landingPageClickTracksRewardsAndOpensTheStoreWithTheTransaction() throws Exception {
        AdRepDisplayView view = load(appInfo("8", "user-1", "video", "cpa"));
        AdRepDisplayActivity activity = play(view, 6000).get();
        // The landing page's script interface registered as video_ads, called directly as the
        // page's script would call it.
        DisplayWebView.BtnDownloadClick page =
                (DisplayWebView.BtnDownloadClick) shadowOf(activity.views.webView).getJavascriptInterface("video_ads");

        // With the default reward type, click returns the tracking URL with the customer id filled
        // in, sends a click hit, reports a download with start true, and sends no reward.
        assertEquals(server.base() + "/track?aff_sub5=user-1", page.click());
        waitFor(() -> server.hits("click").size() > 0);
        assertTrue(server.hits("click").get(0).contains("&action=click&play_rate="));
        assertTrue(heard.has("download true com.example.starquest"));
        assertTrue(server.hits("reward").isEmpty());

        // With rewardType click and placeholders in outTracking, click returns noredirect and
        // stores the URL in outTrackingUrl with the transaction, affiliate and offer ids filled
        // in.
        activity.adItem.rewardType = "click";
        activity.adItem.outTracking = server.base() + "/track?tid={transaction_id}&aff={affiliate_id}&offer={offer_id}";
        assertEquals("noredirect", page.click());
        String filled = server.base() + "/track?tid=T2&aff=8&offer=501";
        // The field is polled because the fill can finish after click returns; a reflection
        // failure ends the test as an assertion error instead of being retried.
        waitFor(() -> {
            try {
                return filled.equals(field(activity.views.webView, "outTrackingUrl"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor(() -> server.hits("reward").size() > 0);
        assertEquals(filled, field(activity.views.webView, "outTrackingUrl"));
        // That click also sends exactly one reward, finishes the activity and opens the store
        // details page for the advertised package.
        assertTrue(activity.isFinishing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.starquest", store.getDataString());
        assertEquals(1, server.hits("reward").size());
    }

    @Test
    public void unityBridgeSendsTheListenersCallbacksToTheGameObject() throws Exception {
        // Each IxdeBexManager reports to the game object named AdsObject by logging messages under
        // the tag UnityPlayer, which unity() collects.
        IxdeBexManager manager = new IxdeBexManager(host, "8", "user-1", "video", "cpa", "AdsObject");
        manager.createAd("gold");
        waitFor(() -> unity().contains("AdsObject.onReceiveAd(OK)"));
        manager.playAd();
        assertEquals(AdRepDisplayActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Affiliate 99 produces the failure message, and preparing mode produces the ready
        // message; both are checked in the one log list all three managers write to.
        new IxdeBexManager(host, "99", "user-1", "video", "cpa", "AdsObject").createAd(null);
        waitFor(() -> unity().contains("AdsObject.onFailedToReceiveAd(Fail to Receive Ad)"));
        new IxdeBexManager(host, "8", "user-1", "video", "cpa", "AdsObject").createAdPreparingMode("", true);
        waitFor(() -> unity().contains("AdsObject.onReadyToPlayAd(OK)"));
        assertTrue(unity().contains("AdsObject.onFailedToReceiveAd(Fail to Receive Ad)"));
        assertTrue(unity().contains("AdsObject.onReadyToPlayAd(OK)"));
    }

    private static List<String> unity() {
        // ShadowLog keeps every log line of the test, so messages from all managers accumulate in
        // this list.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
