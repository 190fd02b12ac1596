/*
 * Each test builds one SDK piece against the host, heard and server inherited from AdTestBase. It
 * lets the piece's background work finish through waitFor and main-looper idling, then asserts on
 * listener calls, the hits the server recorded, activities started on host, or the piece's fields.
 * ad and params supply the shared offer and request parameters.
 */
package biz.ixdebex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.track.ClickTracker;
import biz.ixdebex.ads.track.AdRequest2;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.util.CountdownTimer;
import biz.ixdebex.ads.view.DialogWebView;
import biz.ixdebex.ads.view.DisplayWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdPartsTest extends AdTestBase {

    /**
     * Offer 501 of affiliate 8 with a store package and a landing page on the test server; the
     * conversion test relies on these numbers to name its marker file.
     */
    private AdItem ad() {
        AdItem ad = new AdItem();
        ad.affiliateId = 8;
        ad.offerId = 501;
        ad.serial = "S-1001";
        ad.adPackageName = "com.example.starquest";
        ad.landingUrl = server.base() + "/landing.html";
        ad.rewardType = "view_complete";
        return ad;
    }

    /**
     * The same user-1 appears again as the last part of the conversion marker's name.
     */
    private static HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ad_shape", "video");
        params.put("charge_type", "cpa");
        params.put("cust_id", "user-1");
        return params;
    }

    @Test
    public void dialogAdShowsItsImageScaledTo800AndOpensTheStore() throws Exception {
        AdRepDialog dialog = new AdRepDialog(host, heard, "8", "user-1", "full", "cpa");
        dialog.loadAd();
        waitFor(() -> heard.has("received"));
        // The shape and charge type become the first two path segments of the request, so full and
        // cpa give /full/cpa/request?.
        assertTrue(server.hits("request").get(0).startsWith("/full/cpa/request?"));
        dialog.show();
        dialog.showAd();
        Field field = AdRepDialog.class.getDeclaredField("imageView");
        field.setAccessible(true);
        ImageView image = (ImageView) field.get(dialog);
        // The image arrives asynchronously, so its size is read only after a drawable is set.
        waitFor(() -> image.getDrawable() != null);
        Drawable drawable = image.getDrawable();
        assertEquals(800, drawable.getIntrinsicWidth());
        assertEquals(400, drawable.getIntrinsicHeight());

        image.performClick();
        assertEquals("market://details?id=com.example.starquest", shadowOf(host).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        // The server answers affiliate 99 with 404, which reaches the listener as the second
        // recorded call, after the first dialog's received.
        new AdRepDialog(host, heard, "99", "user-1", "full", "cpa").loadAd();
        waitFor(() -> heard.calls.size() > 1);
        assertEquals("failed 404 Unknown affiliate 99", heard.calls.get(1));
    }

    @Test
    public void adParsingFillsTheDefaultsOfMissingFields() throws Exception {
        HashMap<String, String> params = params();
        params.put("ad_shape", "banner");
        params.put("affiliate_id", "12");
        // Affiliate 12 with the banner shape returns a response without several fields, which
        // shows the parser's defaults: 5 for skipTime, empty strings for the package and reward
        // type, and null for outTracking and landingType.
        AdRequest2 request = new AdRequest2(host, params);
        request.setOnCommandResult(command -> heard.calls.add("done " + command.getErrorCode()));
        request.execute();
        waitFor(() -> heard.has("done 0"));
        AdItem ad = request.getAdItem();
        assertEquals(0, ad.retCode);
        assertEquals(701, ad.offerId);
        assertEquals(5, ad.skipTime);
        assertEquals("", ad.adPackageName);
        assertEquals("", ad.rewardType);
        assertNull(ad.outTracking);
        assertNull(ad.landingType);
    }

    @Test
    public void countdownPausesKeepingItsRemainderAndResumesFromIt() {
        List<String> events = new ArrayList<>();
        CountdownTimer timer = new CountdownTimer(3000, 500, true) {
            public void onTick(long millisUntilFinished) { events.add("tick"); }
            public void onFinish() { events.add("finish"); }
        }.start();
        // After 1000 ms of looper time the pause keeps 3000 - 1000 = 2000 ms, and 5 more seconds
        // while paused change neither the remainder nor finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        timer.pause();
        assertEquals(2000, timer.getRemaining());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(events.contains("finish"));
        assertEquals(2000, timer.getRemaining());
        timer.resume();
        // Resuming counts down the stored 2000 ms: at 1900 ms there is no finish yet, and 200 ms
        // more passes 2000, so the last event is finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(events.contains("finish"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("finish", events.get(events.size() - 1));
        assertEquals(3000, timer.getInitialInterval());
    }

    @Test
    public void landingDialogLoadsThePageAndClosesWithItsPlayRate() throws Exception {
        DialogWebView dialog = new DialogWebView(host);
        // With the arguments 10 and 4, closing is expected to report play_rate=60 in the click hit
        // checked below.
        dialog.setData(ad(), params(), 10, 4);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.btnClose.getLeft() > 0);
        assertEquals(server.base() + "/landing.html", shadowOf(dialog.webView).getLastLoadedUrl());
        dialog.btnClose.performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> server.hits("click").size() > 0);
        assertTrue(server.hits("click").get(0).endsWith("&action=close&play_rate=60"));

        dialog.show();
        ((DisplayWebView.BtnDownloadClick) shadowOf(dialog.webView).getJavascriptInterface("video_ads")).click();
        waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.example.starquest", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void conversionIsSentForEachMarkerOfTheOfferAndAcceptedOnesAreDeleted() throws Exception {
        AdRepAct act = new AdRepAct(host);
        // This call comes before any marker exists; the final count of one conversion hit shows it
        // sent nothing.
        act.completed("501");
        File sad = new File(Environment.getExternalStorageDirectory(), "SAD");
        File marker = new File(sad, "501|8|com.pridavio.starpop|user-1");
        // The click creates a marker named offer|affiliate|package|user under SAD on external
        // storage, with a .nomedia file beside it.
        ClickTracker.send(ad(), params(), host, "click", 0);
        waitFor(() -> marker.exists());
        assertTrue(new File(sad, ".nomedia").exists());
        File other = new File(sad, "777|8|com.pridavio.starpop|user-1");
        other.createNewFile();

        // Only markers of the given offer are sent: 999 finds none, while 501 sends one conversion
        // and deletes its marker, and the marker for 777 stays.
        act.completed("999");
        act.completed("501");
        waitFor(() -> !marker.exists());
        assertFalse(marker.exists());
        assertTrue(other.exists());
        assertEquals(1, server.hits("conversion").size());
        assertTrue(server.hits("conversion").get(0).endsWith(
                "&offer_id=501&affiliate_id=8&app_package_name=com.pridavio.starpop&cust_id=user-1"));
    }

    /**
     * Joins every live thread whose class is AdIdFetchThread, so the fetch has finished before the
     * stored ids are read; threads that have already ended are not listed.
     */
    private static void joinAdIdThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("AdIdFetchThread")) {
                thread.join();
            }
        }
    }

    @Test
    public void withoutPlayServicesTheStoredIdStaysAndRequestsCarryIt() throws Exception {
        AdInfo.fetchAdIdAsync(host);
        joinAdIdThreads();
        // With no advertising id fetched and nothing stored, both the current and the previous id
        // read as empty.
        assertEquals("", AdDeviceInfo.getAdId(host));
        assertEquals("", AdDeviceInfo.getPrevAdId(host));

        AdInfo.savePreference(host, "ADID", "old-id");
        AdInfo.fetchAdIdAsync(host);
        joinAdIdThreads();
        // A stored ADID survives a fetch that gets nothing and is not moved to the previous id.
        assertEquals("old-id", AdDeviceInfo.getAdId(host));
        assertEquals("", AdDeviceInfo.getPrevAdId(host));

        AdRepDisplayView view = new AdRepDisplayView(host);
        view.setAppInfo(appInfo("8", "user-1", "video", "cpa"));
        view.setAdViewListener(heard);
        view.loadAd();
        waitFor(() -> heard.has("received"));
        // The stored id goes out as the adid parameter, just before network.
        assertTrue(server.hits("request").get(0).contains("&adid=old-id&network="));
    }

    @Test
    public void videoViewsReportPreparedDurationErrorAndCompletion() throws Exception {
        List<String> events = new ArrayList<>();
        AdRepVideoView video = new AdRepVideoView(host);
        video.init(new AdRepVideoView.AdRepVideoListener() {
            public void onVideoPrepared() { events.add("prepared"); }
            public void onVideoError() { events.add("error"); }
        });
        video.setVideoURI(Uri.parse(server.base() + "/media/a.mp4"));
        // currentState is static and shared by every AdRepVideoView, so each step asserts right
        // after the call that sets it.
        assertEquals(AdRepVideoView.VideoState.PREPARING, AdRepVideoView.currentState);
        shadowOf(video).setDuration(7999);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(AdRepVideoView.VideoState.READY_TO_PLAY, AdRepVideoView.currentState);
        // maxDuration is in whole seconds, truncated, so 7999 ms gives 7.
        assertEquals(7, video.maxDuration);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(AdRepVideoView.VideoState.COMPLETED, AdRepVideoView.currentState);
        // The error listener returns true and moves the state to ERROR even after COMPLETED.
        assertTrue(shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_IO, 0));
        assertEquals(AdRepVideoView.VideoState.ERROR, AdRepVideoView.currentState);

        // The class of the same simple name in the view package is checked the same way, with its
        // own static state; 3000 ms gives 3.
        biz.ixdebex.ads.view.AdRepVideoView other = new biz.ixdebex.ads.view.AdRepVideoView(host);
        other.init(new biz.ixdebex.ads.view.AdRepVideoView.AdRepVideoListener() {
            public void onVideoPrepared() { events.add("prepared 2"); }
            public void onVideoError() { events.add("error 2"); }
        });
        other.setVideoURI(Uri.parse(server.base() + "/media/b.mp4"));
        assertEquals(biz.ixdebex.ads.view.AdRepVideoView.VideoState.PREPARING, biz.ixdebex.ads.view.AdRepVideoView.currentState);
        shadowOf(other).setDuration(3000);
        shadowOf(other).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(3, other.maxDuration);
        shadowOf(other).getOnCompletionListener().onCompletion(null);
        assertEquals(biz.ixdebex.ads.view.AdRepVideoView.VideoState.COMPLETED, biz.ixdebex.ads.view.AdRepVideoView.currentState);
        assertTrue(shadowOf(other).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_IO, 0));
        assertEquals(biz.ixdebex.ads.view.AdRepVideoView.VideoState.ERROR, biz.ixdebex.ads.view.AdRepVideoView.currentState);
        // Only prepared and error reach the listeners; completion shows only in the state.
        assertEquals(List.of("prepared", "error", "prepared 2", "error 2"), events);
    }

    @Test
    public void prerollVideoViewReportsPreparedAndItsFirstFrame() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener collects each player's shadow in creation order, so index 0 is the
        // first URI's player and index 1 the second's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        List<String> events = new ArrayList<>();
        AdRepPrerollVideoView video = new AdRepPrerollVideoView(host);
        video.init(new AdRepPrerollVideoView.AdRepPrerollVideoListener() {
            public void onVideoStart() { events.add("start"); }
            public void onVideoError() { events.add("error"); }
            public void onViewComplete() { events.add("complete"); }
            public void onVideoPrepared() { events.add("prepared"); }
        });
        video.setVideoURI(Uri.parse(server.base() + "/media/c.mp4"));
        waitFor(() -> events.contains("prepared"));
        assertEquals(6, video.maxDuration);
        // Preparing the first URI reports a maxDuration of 6 but does not start playback; start
        // comes only from the rendering-start info event.
        assertFalse(video.isPlaying());
        players.get(0).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(List.of("prepared", "start"), events);
        // A second URI starts playing with no further call, and its player's error then reaches
        // onVideoError.
        video.setVideoURI(Uri.parse(server.base() + "/media/d.mp4"));
        waitFor(() -> video.isPlaying());
        assertTrue(video.isPlaying());
        players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertEquals(List.of("prepared", "start", "error"), events);
        video.releaseResources();
        // After releaseResources the media player field is null.
        assertNull(video.mediaPlayer);
    }
}
