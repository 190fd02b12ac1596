/*
 * Fetches an ad in the background, loads its video into a preroll video view inside a layout, and
 * runs the inline playback screen: a sound toggle, a skip button, a countdown progress ring, and a
 * tap-through to a fullscreen activity. loadAd builds the view and layout the first time, shows a
 * spinner and starts an AdRequest2, whose result comes back in onCommandCompleted. A successful
 * result sets the video URI and tells the listener. The video view then calls onVideoPrepared,
 * onVideoStart and onViewComplete; these wire the click handlers, start the countdown, send the
 * impression, and send a reward when the reward type is view_complete. The video view is also
 * published through the static AdRepRef.videoView, which setVolumePercent and finish use.
 */
package biz.ixdebex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import biz.ixdebex.ads.track.AdRequest2;
import biz.ixdebex.ads.layout.WebAdLayout;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.util.CountdownTimer;
import biz.ixdebex.ads.util.Logger2;
import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.http.Command;
import biz.ixdebex.ads.listener.AdRepNativePrerollManager;
import biz.ixdebex.ads.track.ImpressionTracker;
import biz.ixdebex.ads.track.RewardTracker;
import biz.ixdebex.ads.dev.AdDeviceInfo;

import java.util.HashMap;

/**
 * The ad view.
 */
public class AdRepNativeTailView implements AdRepPrerollVideoView.AdRepPrerollVideoListener,
        Command.OnCommandResultListener {

    Context context;
    AppInfo appInfo;
    AdItem adItem;
    AdRepPrerollVideoView videoView;
    AdRepNativePrerollManager.AdRepNativePrerollListener adListener;
    /**
     * Set to true by both fullscreen click handlers just before they start the activity.
     */
    boolean fullscreenRequested;

    /**
     * True after a successful response with a listener set, or once the video is prepared;
     * failures reset it, and loadAd skips the fetch while it is true.
     */
    private boolean adLoaded = false;
    private AdRequest2 fetchTask;
    /**
     * Video length copied from the video view's maxDuration in onVideoPrepared; the countdown
     * multiplies it by 1000, so it is treated as seconds.
     */
    private int duration = 0;
    CountdownTimer countdownTimer;

    /**
     * Spinner over the layout container; loadAd creates one only when none exists, and it is set
     * to null once playback starts or the request fails, so a later loadAd can show a new one.
     */
    private ProgressBarHandler progressHandler;
    WebAdLayout layout;

    public void loadAd() {
        // The video view and layout are built only on the first call and reused afterwards;
        // AdRepRef.videoView is pointed at the new view so the static helpers reach it.
        if (layout == null) {

            videoView = new AdRepPrerollVideoView(context);
            videoView.init(this);
            AdRepRef.videoView = videoView;

            layout = new WebAdLayout(context);
            layout.buildWebLayout(AdRepRef.videoView);
        }

        if (!adLoaded) {
            // HashMap.clone is shallow, so keys added to or removed from the request's map leave
            // appInfo's map unchanged, while the values are shared; setAppInfo must have been
            // called first.
            HashMap<String, Object> requestInfo = (HashMap<String, Object>) appInfo.getAppInfo().clone();
            if (progressHandler == null) {
                Logger2.debug("IxdeBex", "****** ProgressBarHandler started");
                progressHandler = new ProgressBarHandler(layout.container, context);
                progressHandler.show();
            }
            // Each call makes a new request, and its result arrives through onCommandCompleted
            // because this object registers as the listener.
            fetchTask = new AdRequest2(context, requestInfo);
            fetchTask.setOnCommandResult(this);
            fetchTask.execute();
        }
    }

    /**
     * Stores the context and starts AdInfo.fetchAdIdAsync; no view is built until loadAd.
     */
    public AdRepNativeTailView(final Context context) {
        this.context = context;
        AdInfo.fetchAdIdAsync(context);
    }

    /**
     * Four outcomes: success with retCode 0 loads the video URL and reports onReceiveAd; success
     * with a nonzero retCode reports the server's retCode and retMsg; success with no ad item, or
     * a failed command, reports the command's code and message. Each branch acts only when a
     * listener is set, so without one nothing is reported and adLoaded is not set.
     */
    public void onCommandCompleted(Command cmd) {

        if (cmd.getErrorCode() == Command.ERR_SUCCESS) {
            adItem = ((AdRequest2) cmd).getAdItem();
            if (adItem != null && adItem.retCode == 0) {
                if (adListener != null) {
                    adLoaded = true;
                    videoView.setVideoURI(Uri.parse(adItem.videoUrl));
                    adListener.onReceiveAd();
                }
            } else if (adItem != null && adItem.retCode != 0) {
                if (adListener != null) {
                    adListener.onFailedToReceiveAd(adItem.retCode, adItem.retMsg);
                    adLoaded = false;
                }
            } else {
                if (adListener != null) {
                    adListener.onFailedToReceiveAd(cmd.getErrorCode(), cmd.getErrorMessage());
                    adLoaded = false;
                }
            }
        } else {
            if (adListener != null) {
                adListener.onFailedToReceiveAd(cmd.getErrorCode(), cmd.getErrorMessage());
                adLoaded = false;
            }
        }
        // Nothing plays after a failed request, so its spinner goes.
        if (!adLoaded && progressHandler != null) {
            progressHandler.hide();
            progressHandler = null;
        }
    }

    public void setDevMode() {
        AdDeviceInfo.useStagingHost();
    }

    public void setAppInfo(AppInfo a) {
        this.appInfo = a;
    }

    public void setSound(boolean b) {
    }

    public void setAdViewListener(AdRepNativePrerollManager.AdRepNativePrerollListener listener) {
        try {
            this.adListener = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until loadAd has built the layout.
     */
    public View getView() {
        return layout;
    }

    public void playAd() {
        if (adItem != null) {
            if (adLoaded) {
            }
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Releases the shared video view and clears AdRepRef.videoView, cancels the countdown,
     * detaches the layout from its parent, and drops both this object's listener and the manager's
     * static one.
     */
    public void finish() {
        if (AdRepRef.videoView != null) {
            AdRepRef.videoView.releaseResources();
        }
        AdRepRef.videoView = null;
        clearTimer();
        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        }

        if (AdRepNativePrerollManager.listener != null) {
            AdRepNativePrerollManager.listener = null;
        }
        adListener = null;
    }

    public boolean isLoadAd() {
        return adLoaded;
    }

    /**
     * Called once the video is ready. It marks the ad loaded, wires the sound, skip, site-label
     * and whole-layout click handlers, hides the spinner, tells the listener the ad is ready, and
     * sizes the progress bar to the duration.
     */
    public void onVideoPrepared() {
        Logger2.debug("IxdeBex", "************** onVideoPrepared() is called.");
        adLoaded = true;
        layout.soundButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The button's tag holds its state: a tap flips ON and OFF, swaps the asset image,
                // and sets the volume to 0 or 100 percent.
                if (v.getTag().equals("ON")) {
                    layout.soundButton.setTag("OFF");
                    layout.soundButton.setImageBitmap(AdInfo.loadAssetBitmap(context, "sound_off.png"));
                    setVolumePercent(0);
                } else {
                    layout.soundButton.setTag("ON");
                    layout.soundButton.setImageBitmap(AdInfo.loadAssetBitmap(context, "sound_on.png"));
                    setVolumePercent(100);
                }
            }
        });

        layout.skipButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onSkip();
            }
        });

        layout.siteLabel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Hands the inline countdown, then stops it, with the same ad to the fullscreen
                // activity.
                int countDownSec = 0;
                fullscreenRequested = true;
                HashMap<String, Object> requestInfo = (HashMap<String, Object>) appInfo.getAppInfo().clone();
                Intent i = new Intent((Activity) context, AdRepPrerollActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("adItem", adItem);
                i.putExtra("appInfo", requestInfo);
                i.putExtra("adType", "native");

                // totalCountdown takes the timer's initial interval and timeLeft its remaining
                // value, both cast to int; with no timer both are 0.
                if (countdownTimer != null) {
                    i.putExtra("totalCountdown", (int) countdownTimer.getInitialInterval());
                    countDownSec = (int) countdownTimer.getRemaining();
                } else {
                    i.putExtra("totalCountdown", 0);
                }
                i.putExtra("timeLeft", countDownSec);
                // The timer is cancelled only after its remaining value has been read, because
                // clearTimer also discards the timer.
                clearTimer();

                // The listener is passed through the manager's static field because Intent extras
                // carry only parcelable or serializable values; finish clears that field.
                AdRepNativePrerollManager.listener = adListener;
                context.startActivity(i);
            }
        });

        // Tapping anywhere on the layout does the same fullscreen handoff as the site label.
        layout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int countDownSec = 0;
                fullscreenRequested = true;
                HashMap<String, Object> requestInfo = (HashMap<String, Object>) appInfo.getAppInfo().clone();
                Intent i = new Intent((Activity) context, AdRepPrerollActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("adItem", adItem);
                i.putExtra("appInfo", requestInfo);
                i.putExtra("adType", "native");

                if (countdownTimer != null) {
                    i.putExtra("totalCountdown", (int) countdownTimer.getInitialInterval());
                    countDownSec = (int) countdownTimer.getRemaining();
                } else {
                    i.putExtra("totalCountdown", 0);
                }
                i.putExtra("timeLeft", countDownSec);
                clearTimer();

                AdRepNativePrerollManager.listener = adListener;
                context.startActivity(i);
            }
        });

        // onVideoStart builds the countdown from duration, so this must run before playback
        // starts.
        duration = AdRepRef.videoView.maxDuration;
        progressHandler.hide();
        if (adListener != null) {
            adListener.onReadyToPlayAd();
        }
        layout.progressBar.setMax(duration);
        layout.progressBar.setMin(0);
    }

    // Called when the skip button is pressed
    public void onSkip() {
        adListener.onSkip();
    }

    /**
     * Hides and drops the spinner, starts a countdown one second longer than the video that ticks
     * every 500 ms, and sends the impression.
     */
    public void onVideoStart() {
        progressHandler.hide();
        progressHandler = null;

        final int videoDuration = duration;
        // Example: a duration of 15 gives a 16000 ms timer.
        countdownTimer = new CountdownTimer((videoDuration + 1) * 1000, 500, true) {

            private long totalTime = (videoDuration + 1) * 1000;
            private boolean skipButtonVisible = false;

            @Override
            public void onTick(long millisUntilFinished) {

                Logger2.debug("IxdeBex", "$$$$$$ getCurrentPosition(): " + (float) videoView.getCurrentPosition() / 1000 + " sec");
                // The time left comes from the playback position, not from millisUntilFinished.
                // Example: with duration 15 and position 4000 ms, current = 16000 - 4000 = 12000,
                // sec = 12, progress = (15000 + 1000 - 12000) / 1000 = 4.0, and the text shows 12.
                long current = totalTime - videoView.getCurrentPosition();
                long sec = current / 1000;
                layout.progressBar.setProgressWithAnimation((float) (videoDuration * 1000 + 1000 - current) / 1000);
                layout.progressText.setText(String.format("%d", sec));

                // Once sec reaches 0, the skip check below no longer runs.
                if (sec <= 0)
                    return;
                // show the skip button once more than five seconds have played
                if (!skipButtonVisible && (videoDuration - sec) > 5) {
                    skipButtonVisible = true;
                    layout.skipButton.setVisibility(View.VISIBLE);
                    layout.skipButton.bringToFront();
                }
            }

            @Override
            public void onFinish() {
                Logger2.debug("IxdeBex", "### CountDownTimer.onFinish()");
            }

        }.start();
        // The impression uses appInfo.appInfo directly, not a clone, and is sent on every
        // onVideoStart call.
        ImpressionTracker.send(adItem, appInfo.appInfo, context);
    }

    public void onVideoError() {
    }

    /**
     * Maps a 0 to 100 percentage to a logarithmic gain, val = 1 - ln(100 - value) / ln(100).
     * Example: 0 gives 0, 50 gives 1 - 3.912 / 4.605 ≈ 0.15, and 100 gives 1. The volume is set
     * only while the shared player is playing, and an IllegalStateException from the player is
     * caught and printed.
     */
    static void setVolumePercent(final int value) {
        double remainingLog, maxLog;
        float val;
        int remaining = 100 - value;
        // At 100 percent remaining is 0, and its log is taken as 0 rather than computing ln(0).
        remainingLog = remaining > 0 ? Math.log(remaining) : 0;
        maxLog = Math.log(100);
        val = (float) (1 - (remainingLog / maxLog));
        try {
            if (AdRepRef.videoView.mediaPlayer != null) {
                if (AdRepRef.videoView.mediaPlayer.isPlaying())
                    AdRepRef.videoView.mediaPlayer.setVolume(val, val);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the shared video view, reports the ad's affiliate, offer and package ids to the
     * listener, and sends the reward only when rewardType is view_complete.
     */
    public void onViewComplete() {
        Logger2.debug("IxdeBex", "************** onViewComplete() is called.");

        // Stop the playback
        if (AdRepRef.videoView != null) {
            AdRepRef.videoView.stopPlayback();
        }

        if (adListener != null) {
            adListener.onViewComplete(adItem.affiliateId, adItem.offerId, adItem.adPackageName);
        }

        if (adItem.rewardType.equals("view_complete")) {
            RewardTracker.send(adItem, appInfo.appInfo, context);
        }
    }

    /**
     * Cancels the timer and sets it to null; a second call does nothing, so finish and the click
     * handlers can both call it.
     */
    final void clearTimer() {

        if (countdownTimer != null) {
            Logger2.debug("IxdeBex", "========= clearTimer(): ");
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
}
