/*
 * Tests the ads that play inside the host's own views: the native ad inflated from a host layout,
 * and the preroll and tail views, which share runInlineVideoAd. Each test loads against the local
 * server and attaches the ad view. It then drives the video by firing the shadow player's or video
 * view's listeners. After that it checks impressions, sound, pause and resume, the tap that opens
 * a landing activity with the countdown left, completion, rewards and the close hit. players
 * records each MediaPlayer created after it is called, so events can be fired on the newest one.
 */
package biz.ixdebex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import biz.ixdebex.ads.layout.WebAdLayout;
import biz.ixdebex.ads.listener.AdRepNativeManager;
import biz.ixdebex.ads.listener.AdRepNativePrerollManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest extends AdTestBase {

    private int resource(String type, String name) {
        // Looks up a test resource by name in the host's package; getIdentifier returns 0 when no
        // such resource exists.
        return host.getResources().getIdentifier(name, type, host.getPackageName());
    }

    @Test
    public void nativeAdPlaysInTheHostLayoutImpressesOnceAndOpensOnTap() throws Exception {
        AdRepNativeView view = new AdRepNativeView(host);
        // layoutId names the host layout the ad inflates, and videoId the VideoView inside it that
        // plays the ad.
        view.setAppInfo(new AppInfoBuilder("8", "user-1", "native", "cpm")
                .layoutId(resource("layout", "zz_ad_host")).videoId(resource("id", "zz_ad_video")).build());
        view.setAdViewListener(heard);
        view.loadAd();
        waitFor(() -> heard.has("received"));
        assertTrue(view.isLoadAd());

        View adView = view.getView();
        // getView returns the same view on every call, so it can be attached once and looked up
        // again.
        assertSame(adView, view.getView());
        host.setContentView(adView);
        VideoView video = adView.findViewById(resource("id", "zz_ad_video"));
        assertEquals(server.base() + "/media/starquest.mp4", shadowOf(video).getVideoURIString());
        shadowOf(video).setDuration(6000);
        MediaPlayer player = new MediaPlayer();
        // Volume starts at 1. The first prepare leaves it there, and after setSound(true) the next
        // prepare sets it to 0, so the setting takes effect on prepare.
        player.setVolume(1f, 1f);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        view.setSound(true);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        waitFor(() -> server.hits("impress").size() > 0);
        assertEquals(1, server.hits("impress").size());
        assertTrue(server.hits("impress").get(0).startsWith("/native/cpm/impress?"));

        view.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        view.resume();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // After 2 s of the 6000 ms video, tapping it starts a landing with totalCountdown 6000 and
        // about 4000 ms left, within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        video.performClick();
        Intent intent = shadowOf(host).peekNextStartedActivity();
        assertEquals("native", intent.getStringExtra("adType"));
        assertEquals(6000, intent.getIntExtra("totalCountdown", 0));
        assertEquals(4000, intent.getIntExtra("timeLeft", 0), 100);
        // The static listener is the very object the test registered.
        assertSame(heard, AdRepNativeManager.listener);

        AdRepDisplayActivity landing = (AdRepDisplayActivity) started(AdRepDisplayActivity.class).get();
        assertEquals(View.VISIBLE, landing.views.webContainer.getVisibility());
        assertTrue(heard.has("show"));
    }

    private static ProgressBar spinner(ViewGroup group) {
        // Depth-first search for the first ProgressBar, returning null when there is none. A
        // nested group that holds one is searched twice, once to test and once to return.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ProgressBar) {
                return (ProgressBar) child;
            }
            if (child instanceof ViewGroup && spinner((ViewGroup) child) != null) {
                return spinner((ViewGroup) child);
            }
        }
        return null;
    }

    /** What both inline video ads share, from load to completion, given their own calls. */
    private void runInlineVideoAd(Runnable load, java.util.function.Supplier<View> getView, Runnable finish,
            List<ShadowMediaPlayer> players, int visibilityAfterTap) throws Exception {
        load.run();
        WebAdLayout layout = (WebAdLayout) getView.get();
        // The layout is placed in a new FrameLayout so it has a parent, which finish is later
        // expected to remove it from.
        FrameLayout page = new FrameLayout(host);
        page.addView(layout);
        host.setContentView(page);
        // The spinner shows while the video buffers and is hidden once ready has been reported.
        assertEquals(View.VISIBLE, spinner(layout.container).getVisibility());

        waitFor(() -> heard.has("ready"));
        assertEquals(List.of("received", "ready"), heard.calls);
        assertTrue(spinner(layout.container).getVisibility() != View.VISIBLE);

        // The newest player backs the ad's video, and its rendering-start event triggers the
        // single impression.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        waitFor(() -> server.hits("impress").size() > 0);
        assertEquals(1, server.hits("impress").size());

        // The sound button toggles to OFF, and the skip button reports skip to the listener.
        layout.soundButton.performClick();
        assertEquals("OFF", layout.soundButton.getTag());
        layout.skipButton.performClick();
        assertTrue(heard.has("skip"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout.performClick();
        Intent intent = shadowOf(host).peekNextStartedActivity();
        assertEquals(AdRepPrerollActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("native", intent.getStringExtra("adType"));
        // totalCountdown is 7000 here; after 2 s about 5000 ms remain, within 500 ms. The preroll
        // layout hides after the tap, while the tail layout stays visible.
        assertEquals(7000, intent.getIntExtra("totalCountdown", 0));
        int timeLeft = intent.getIntExtra("timeLeft", 0);
        assertEquals(5000, timeLeft, 500);
        assertSame(heard, AdRepNativePrerollManager.listener);
        assertEquals(visibilityAfterTap, layout.getVisibility());

        // Completion reports complete and sends exactly one reward.
        player.invokeCompletionListener();
        assertTrue(heard.has("complete"));
        waitFor(() -> server.hits("reward").size() > 0);
        assertEquals(1, server.hits("reward").size());

        ActivityController<? extends Activity> landing = started(AdRepPrerollActivity.class);
        assertTrue(heard.has("show"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AdRepPrerollActivity) landing.get()).layout.closeButton.getLeft() > 0);
        ((AdRepPrerollActivity) landing.get()).layout.closeButton.performClick();
        landing.pause().stop().destroy();
        assertTrue(heard.has("close"));
        waitFor(() -> server.hits("click").size() > 0);
        // play_rate is the played share of 7000 ms truncated to an int: with timeLeft 5000, (7000
        // - 5000) / 7000 * 100 = 28.57, giving 28.
        assertTrue(server.hits("click").get(0).endsWith("&action=close&play_rate=" + (int) ((float) (7000 - timeLeft) / 7000 * 100)));

        // finish detaches the layout and clears the static video view and preroll listener.
        finish.run();
        assertNull(layout.getParent());
        assertNull(AdRepRef.videoView);
        assertNull(AdRepNativePrerollManager.listener);
    }

    private List<ShadowMediaPlayer> players() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener is static in ShadowMediaPlayer and must be set before the ad creates
        // its player, or that player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    @Test
    public void prerollLoadsPreparesStartsSkipsOpensAndCompletes() throws Exception {
        List<ShadowMediaPlayer> players = players();
        AdRepNativePrerollView view = new AdRepNativePrerollView(host);
        view.setAppInfo(appInfo("8", "user-1", "video", "cpa"));
        view.setAdViewListener(heard);
        runInlineVideoAd(view::loadAd, view::getView, view::finish, players, View.INVISIBLE);
    }

    @Test
    public void tailLoadsPreparesStartsSkipsOpensAndCompletes() throws Exception {
        List<ShadowMediaPlayer> players = players();
        AdRepNativeTailView view = new AdRepNativeTailView(host);
        view.setAppInfo(appInfo("8", "user-1", "video", "cpa"));
        view.setAdViewListener(heard);
        runInlineVideoAd(view::loadAd, view::getView, view::finish, players, View.VISIBLE);
    }
}
