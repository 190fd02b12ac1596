/*
 * Shows a video ad full screen in landscape with a countdown, then the ad's landing page in a web
 * view. The intent's ad type selects the path: "display" plays videoUrl in the layout's own
 * VideoView and starts the countdown from onPrepared, "display-event" reuses the VideoView held in
 * AdRepRef and starts it from onStart, and other types open the landing page at once. The static
 * playbackState, moved by lifecycle callbacks, the skip dialog and the timer, decides when
 * playback may restart. Manager listeners hear show, completion, download and close events, and
 * trackers send impressions, clicks and rewards.
 */
package biz.ixdebex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.layout.VideoAdLayout;
import biz.ixdebex.ads.listener.AdRepDisplayManager;
import biz.ixdebex.ads.listener.AdRepNativeManager;
import biz.ixdebex.ads.listener.AdRepNativePrerollManager;
import biz.ixdebex.ads.track.ClickTracker;
import biz.ixdebex.ads.track.ImpressionTracker;
import biz.ixdebex.ads.track.RewardTracker;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.util.CountdownTimer;

import java.util.HashMap;
import java.util.Locale;

/*
 * 광고 영상과 랜딩 페이지를 보여주는 화면
 */
public class AdRepDisplayActivity extends Activity {
    AdItem adItem;
    HashMap appInfo;
    VideoAdLayout views;
    String adType;

    /**
     * Static, so it is shared by all instances of this Activity and is not reset when one is
     * created; onStart and onResume return early while it is STOPED.
     */
    static PlaybackState playbackState = PlaybackState.NON;

    /**
     * Read from the intent only for non-display types and handed to the web view as its maximum
     * and remaining seconds.
     */
    private int timeLeft, totalCountdown;
    CountdownTimer countdownTimer;

    private String videoUrl;
    private String landingUrl;

    private MediaPlayer mediaPlayer;
    /**
     * Starts as the intent's "maxDuration" (0 if absent); "display-event" uses it as the countdown
     * length, while "display" replaces it with the video's duration in whole seconds.
     */
    private int maxDuration = 0;
    /**
     * Milliseconds recorded by pausePlayback; onResume seeks "display" videos back to it when it
     * is above 0.
     */
    private int resumePosition = 0;

    /**
     * Separates the first prepare or start from later ones, so the countdown setup and the
     * impression happen once per instance.
     */
    private boolean firstStart = true;

    boolean soundMuted = false;

    /**
     * Set from AudioManager.isMusicActive in onStart and onResume and cleared in onPause and
     * onDestroy, for display types only.
     */
    private boolean musicWasActive = false;

    /**
     * The Activity created last; set in onCreate and cleared in onDestroy.
     */
    static AdRepDisplayActivity instance;


    final void mute() {
        // The "OFF" tag is what the sound button's click handler reads to switch sound back on
        // next time.
        views.soundButton.setTag("OFF");
        views.soundButton.setImageBitmap(AdInfo.loadAssetBitmap(AdRepDisplayActivity.this, "sound_off.png"));
        soundMuted = true;
        applyVolume(0);
    }

    /**
     * percent goes from 0 to 100. The output is 1 - log(100-percent)/log(100): 0 gives 0
     * (silent), 50 gives about 0.15, and 100 gives 1, because remaining=0 skips the log.
     */
    private void applyVolume(int percent) {
        float gain = 0;
        double volume = 0;
        int remaining = 100 - percent;
        if (remaining > 0) {
            volume = Math.log(remaining) / Math.log(100);
        }
        try {
            gain = (float) (1.0 - volume);
            // "display" changes the player kept from onPrepared, "display-event" the player of the
            // shared AdRepRef view; either changes only while playing, so a paused player keeps
            // its old volume.
            if (adType.equals("display")) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(gain, gain);
                }
            } else if (adType.equals("display-event")) {
                if (AdRepRef.videoView.mediaPlayer != null && AdRepRef.videoView.mediaPlayer.isPlaying()) {
                    AdRepRef.videoView.mediaPlayer.setVolume(gain, gain);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void pausePlayback(){
        // After Stop or the end of the countdown nothing is left to pause.
        if (playbackState == PlaybackState.STOPED) return;

        if (adType.equals("display")) {
            if (views.videoView != null && views.videoView.isPlaying()) {
                // Only a playing video is paused and recorded, so a second call leaves
                // resumePosition and the timer untouched; other ad types do nothing here.
                resumePosition = views.videoView.getCurrentPosition();
                views.videoView.pause();

                if (countdownTimer != null) countdownTimer.pause();

                // An open skip dialog keeps PAUSE_DLG, so onResume and onPrepared keep treating
                // playback as held by the dialog.
                if (playbackState != PlaybackState.PAUSE_DLG) playbackState = PlaybackState.PAUSE;
            }
        } else if (adType.equals("display-event")) {
            if (AdRepRef.videoView != null && AdRepRef.videoView.isPlaying()) {
                resumePosition = AdRepRef.videoView.getCurrentPosition();
                AdRepRef.videoView.pause();

                if (countdownTimer != null) countdownTimer.pause();

                if (playbackState != PlaybackState.PAUSE_DLG) playbackState = PlaybackState.PAUSE;
            }
        }
    }

    private void startCountdown(final int countdown) {
        // The total is countdown seconds in milliseconds, ticking every 500 ms, started at once.
        countdownTimer = new CountdownTimer(countdown * 1000, 500, true) {
            private boolean skipShown = false;

            @Override
            public void onTick(long millisUntilFinished) {
                // Set progress text view
                long sec = millisUntilFinished / 1000;
                // Elapsed seconds plus one: with countdown 30, 30000 ms left gives 1.0 and 25000
                // ms left gives 6.0.
                float progress = (float) ((countdown + 1) * 1000
                        - millisUntilFinished) / 1000;
                views.progressBar.setProgressWithAnimation(progress);
                views.progressText.setText(String.format("%d", sec));

                // Elapsed whole seconds must exceed skipTime: with countdown 30 and skipTime 5,
                // 25000 ms left gives sec 25 and 5, not shown, while 24900 ms gives sec 24 and 6,
                // so the skip button fades in over one second; skipTime 0 or less never shows it.
                if (!skipShown && (countdown - sec) > adItem.skipTime
                        && adItem.skipTime > 0) {
                    skipShown = true;

                    AnimationSet set = new AnimationSet(true);
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(1000);

                    set.addAnimation(anim);

                    views.skipButton.startAnimation(set);
                    views.skipButton.setVisibility(View.VISIBLE);
                    views.skipButton.bringToFront();
                }
            }

            @Override
            public void onFinish() {
                // Switches to the landing page with the whole countdown spent; STOPED, as after
                // Stop, keeps a later resume or prepare from playing behind it. The reward is sent
                // only for "view_complete". Any exception is printed so the timer callback never throws.
                playbackState = PlaybackState.STOPED;
                try {
                    views.webView.setMaxSeconds((int) getInitialInterval());
                    views.webView.setRemainSeconds(0);
                    views.container.setVisibility(View.GONE);
                    views.webContainer.setVisibility(View.VISIBLE);

                    if (AdRepDisplayManager.listener != null)
                        AdRepDisplayManager.listener.onViewComplete(
                                adItem.affiliateId, adItem.offerId,
                                adItem.adPackageName);

                    if (adItem.rewardType.equals("view_complete")) {
                        RewardTracker.send(adItem, appInfo,
                                getApplicationContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }
    private void checkMusicActive() {
        // Only display types track music; other types leave musicWasActive unchanged.
        if (!adType.startsWith("display")) return;

        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Check if a music file is playing
        musicWasActive = mgr.isMusicActive();
    }

    private void clearMusicFlag() {
        if (!adType.startsWith("display")) return;

        if (musicWasActive) {
            musicWasActive = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fix orientation at landscape always
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API 18 the user landscape mode allows either landscape direction when the user
            // has enabled rotation; older devices get the fixed landscape mode.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Parse intent
        Bundle bundles = getIntent().getExtras();
        // The intent must carry "adItem", "appInfo" and "adType"; non-display types also need
        // "totalCountdown" and "timeLeft" whose text parses as an int, or parseInt throws.
        adItem = bundles.getParcelable("adItem");
        appInfo = (HashMap) getIntent().getSerializableExtra("appInfo");
        adType = getIntent().getSerializableExtra("adType").toString();
        maxDuration = getIntent().getIntExtra("maxDuration", 0);
        if (!adType.startsWith("display")) {
            totalCountdown = Integer.parseInt(getIntent().getSerializableExtra(
                    "totalCountdown").toString());
            timeLeft = Integer.parseInt(getIntent().getSerializableExtra(
                    "timeLeft").toString());
            Log.e("totalCountDown", totalCountdown + "");
            Log.e("timeLeft", timeLeft + "");
        }
        videoUrl = adItem.videoUrl;
        landingUrl = adItem.landingUrl;

        instance = this;

        // Draw layout
        views = new VideoAdLayout(this);

        if (adType.equals("display-event")) {
            // "display-event" builds the layout around the VideoView already held in AdRepRef
            // instead of creating a new one.
            views.buildCustomVideoLayout(AdRepRef.videoView);
        } else {
            views.buildVideoLayout();
        }
        setContentView(views);

        // On Clicking sound button
        if (adType.startsWith("display")) {
            final AdRepDisplayActivity activity = this;
            views.soundButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Check current sound mode
                    Object mode = v.getTag();
                    // The tag holds the current mode: "ON" mutes; any other value turns sound on
                    // with applyVolume(100), which gives gain 1.
                    if (mode.equals("ON")) {
                        mute();
                    } else {
                        views.soundButton.setTag("ON");
                        views.soundButton.setImageBitmap(AdInfo
                                .loadAssetBitmap(activity, "sound_on.png"));
                        soundMuted = false;
                        applyVolume(100);
                    }
                }
            });

            // On Clicking skip button
            views.skipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Pause playing and countdown timer
                    pausePlayback();
                    playbackState = PlaybackState.PAUSE_DLG;
                    // Show exit confirm dialog
                    String msg = "Are you sure you want to skip this Ad?";
                    String title = "";
                    String stopLabel = "Stop";
                    String continueLabel = "Continue";

                    Locale locale = getResources().getConfiguration().locale;
                    String language = locale.getLanguage();
                    // Korean locales get Korean texts; every other language keeps the English
                    // ones.
                    if (language.equals("ko")) {
                        msg = "광고 시청을 중단하시겠습니까?";
                        title = "";
                        stopLabel = "중단";
                        continueLabel = "계속";
                    }

                    new AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(stopLabel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            // STOPED blocks later resume, prepare and start from
                                            // playing again behind the landing page.
                                            playbackState = PlaybackState.STOPED;
                                            if (adType.equals("display")) {
                                                if (views.videoView.isPlaying()) {
                                                    views.videoView
                                                            .stopPlayback();
                                                }
                                            } else {
                                                if (AdRepRef.videoView.isPlaying()) {
                                                    AdRepRef.videoView.stopPlayback();
                                                }
                                            }
                                            countdownTimer.cancel();
                                            // The cancelled timer still gives its total and
                                            // remaining values, so the web view learns how much of
                                            // the countdown was skipped; unlike onFinish, no
                                            // view-complete callback or reward is sent.
                                            views.webView
                                                    .setMaxSeconds((int) countdownTimer
                                                            .getInitialInterval());
                                            views.webView
                                                    .setRemainSeconds((int) countdownTimer
                                                            .getRemaining());
                                            views.container
                                                    .setVisibility(View.GONE);
                                            views.webContainer
                                                    .setVisibility(View.VISIBLE);
                                        }
                                    })
                            .setNegativeButton(continueLabel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            // Resume playing and countdown
                                            // timer
                                            if (adType.equals("display")) {
                                                views.videoView.start();
                                            } else {
                                                AdRepRef.videoView.start();
                                            }
                                            // Continue restarts the video and timer and marks
                                            // PLAYING.
                                            countdownTimer.resume();
                                            playbackState = PlaybackState.PLAYING;

                                            if (soundMuted) {
                                                // applyVolume only changes a playing player, so mute
                                                // is applied again once the video runs.
                                                mute();
                                            }
                                        }
                                    }).show();
                }
            });
        }

        // Start playing video
        if (adType.equals("display")) {
            views.videoView.setVideoURI(Uri.parse(videoUrl));
            views.videoView
                    .setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mediaPlayer, int what,
                                               int extra) {
                            // Returning false leaves the error unhandled, so the default handling
                            // of VideoView and MediaPlayer applies.
                            return false;
                        }
                    });
            views.videoView
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            if (firstStart) { // onCreate()
                                if (mediaPlayer.isPlaying()) {
                                    // A player that already plays is stopped and released, and a
                                    // new MediaPlayer is stored in the field in its place.
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = new MediaPlayer();
                                }
                                AdRepDisplayActivity.this.mediaPlayer = mediaPlayer;

                                // Set initial countdown seconds
                                maxDuration = views.videoView.getDuration() / 1000;
                                views.progressBar.setMax(maxDuration);
                                views.progressBar.setMin(0);

                                // Play video at the first time
                                views.videoView.start();
                                views.bringToFront();
                                views.setKeepScreenOn(true);

                                firstStart = false;

                                if (countdownTimer != null) {
                                    // A timer left from before is cancelled and the skip button
                                    // hidden, so only one countdown runs and only it can show skip
                                    // again.
                                    countdownTimer.cancel();
                                    countdownTimer = null;
                                    views.skipButton.setVisibility(View.INVISIBLE);
                                }

                                // Start countdown timer
                                startCountdown(maxDuration);

                                // Send impression
                                ImpressionTracker.send(adItem, appInfo,
                                        getApplicationContext());
                            } else {
                                // Later prepares resume only when not STOPED and not held by the
                                // skip dialog.
                                AdRepDisplayActivity.this.mediaPlayer = mediaPlayer;
                                if (playbackState != PlaybackState.STOPED) {
                                    if (playbackState == PlaybackState.PAUSE_DLG)
                                        return;
                                    if (adType.equals("display")) {
                                        views.videoView.start();
                                    } else {
                                        AdRepRef.videoView.start();
                                    }
                                    // Later prepares call resume, so the timer depends on
                                    // firstStart having created it.
                                    countdownTimer.resume();
                                    playbackState = PlaybackState.PLAYING;

                                    if (soundMuted) {
                                        mute();
                                    }
                                }
                            }
                        }

                    });
        }
        else if (!adType.equals("display-event")) {
            // Non-display types skip the video and open the landing page at once with the intent's
            // countdown values.
            views.webView.setMaxSeconds(totalCountdown);
            views.webView.setRemainSeconds(timeLeft);
            views.container.setVisibility(View.GONE);
            views.webContainer.setVisibility(View.VISIBLE);
        }

        // On Clicking close button
        views.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing sends a "close" click with the web view's playRate, marks
                // LANDING_CLOSED, and reports a download not made to both the preroll and the
                // display listeners before finishing.
                ClickTracker.send(adItem, appInfo, getApplicationContext(),
                        "close", views.webView.playRate());
                playbackState = PlaybackState.LANDING_CLOSED;
                if (AdRepNativePrerollManager.listener != null)
                    AdRepNativePrerollManager.listener.onClickDownload(
                            false, adItem.affiliateId, adItem.offerId,
                            adItem.adPackageName);
                if (AdRepDisplayManager.listener != null)
                    AdRepDisplayManager.listener.onClickDownload(false,
                            adItem.affiliateId, adItem.offerId,
                            adItem.adPackageName);

                finish();
            }
        });

        views.webView.setData(adItem, appInfo);
        views.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Market links mark STORE_OPENED and call the web view's finishActivity; this
                // Activity opens the store itself only while IxdeBexManager.initialized is false,
                // and true stops the web view loading the link.
                if (url.startsWith("market://")) {
                    Uri marketUri = Uri.parse(url);
                    playbackState = PlaybackState.STORE_OPENED;
                    views.webView.finishActivity();
                    if (!IxdeBexManager.initialized) {
                        startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                    }
                    return true;
                }

                // Any other URL is loaded here, and true keeps the web view from loading it again.
                view.loadUrl(url);
                return true;
            }
        });


        // Load landing url at webview
        views.webView.loadUrl(landingUrl);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each type's listener gets onCloseScreen once and is then cleared.
        if (adType.startsWith("display")) {
            if (AdRepDisplayManager.listener != null) {
                AdRepDisplayManager.listener.onCloseScreen();
                AdRepDisplayManager.listener = null;
            }
            clearMusicFlag();
        } else {
            if (AdRepNativeManager.listener != null) {
                AdRepNativeManager.listener.onCloseScreen();
                AdRepNativeManager.listener = null;
            }
        }

        if (AdRepRef.videoView != null) {
            // The shared view is released and both view references cleared, so a later
            // "display-event" needs a new AdRepRef.videoView.
            AdRepRef.videoView.releaseResources();
        }

        AdRepRef.videoView = null;
        views.videoView = null;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        instance = null;
        // The display listener is cleared for every type, not only in the display branch above.
        AdRepDisplayManager.listener = null;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the close button or a store link is the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disable hardware back button
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the position and timer for onResume; music state is cleared until onStart
        // or onResume checks it again.
        pausePlayback();

        clearMusicFlag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playbackState == PlaybackState.STOPED) return;

        checkMusicActive();

        if (adType.equals("display")) {
            // This only seeks; start() for "display" is called from onPrepared or the Continue
            // button, not here. An open skip dialog keeps its state, so onPrepared leaves it alone.
            if (resumePosition > 0) views.videoView.seekTo(resumePosition);
            if (playbackState != PlaybackState.PAUSE_DLG) playbackState = PlaybackState.PLAYING;
        } else if (adType.equals("display-event")) {
            // While the skip dialog is open nothing resumes. After a plain pause the video and
            // the timer resume here.
            if (playbackState == PlaybackState.PAUSE_DLG) return;

            if (AdRepRef.videoView != null) {
                if (playbackState == PlaybackState.PAUSE) {
                    playbackState = PlaybackState.PLAYING;
                    AdRepRef.videoView.start();
                    if (countdownTimer != null) countdownTimer.resume();
                } else {
                    // Without a plain pause the video is only redrawn.
                    AdRepRef.videoView.invalidate();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        checkMusicActive();

        // A started ad returns here, so coming back to the screen sends no second impression,
        // countdown or onShowScreen.
        if (playbackState == PlaybackState.PLAYING
                || playbackState == PlaybackState.PAUSE
                || playbackState == PlaybackState.PAUSE_DLG) {
            return;
        }
        if (playbackState == PlaybackState.STOPED) return;

        setAdViewListener();
        if (adType.equals("display")) {
            playbackState = PlaybackState.PLAYING;
            if (AdRepDisplayManager.listener == null) return;
        } else if (adType.equals("display-event")) {
            playbackState = PlaybackState.PLAYING;
            // "display-event" has no onPrepared, so its first start does the setup there: progress
            // range, timer and impression, with maxDuration from the intent.
            if (firstStart) {
                views.progressBar.setMax(maxDuration);
                views.progressBar.setMin(0);
                views.bringToFront();
                views.setKeepScreenOn(true);

                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                    views.skipButton.setVisibility(View.INVISIBLE);
                }

                startCountdown(maxDuration);
                firstStart = false;
                ImpressionTracker.send(adItem, appInfo, getApplicationContext());
            }

            // onShowScreen goes to the display listener only when one is set; other types tell the
            // native listener instead and return.
            if (AdRepDisplayManager.listener == null) return;
        } else {
            if (AdRepNativeManager.listener != null) AdRepNativeManager.listener.onShowScreen();
            return;
        }
        AdRepDisplayManager.listener.onShowScreen();
    }

    public void setAdViewListener() {
        try {
            if (adType.startsWith("display")) {
                AdRepDisplayManager.getListener();
            } else {
                AdRepNativeManager.getListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    enum PlaybackState {
        NON(0), PLAYING(1), PAUSE(2), PAUSE_DLG(3), STOPED(4), LANDING_OPENED(
                5), LANDING_CLOSED(6), STORE_OPENED(7);

        public int code;

        /**
         * Each state carries a fixed int code, 0 for NON through 7 for STORE_OPENED.
         */
        private PlaybackState(int code) {
            this.code = code;
        }
    }
}
