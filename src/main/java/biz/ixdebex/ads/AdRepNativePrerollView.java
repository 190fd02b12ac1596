/*
 * Shows a preroll video ad inline inside a WebAdLayout that the app places via getView, with
 * sound, skip and countdown controls over the video. loadAd builds the views once, shows a
 * progress spinner and sends an AdRequest2. onCommandCompleted gives the video view its URL,
 * onVideoPrepared wires the controls, and onVideoStart starts a countdown timer and sends the
 * impression. Tapping the ad or the site label opens AdRepPrerollActivity with the remaining
 * countdown. The video view is also kept in the static AdRepRef.videoView, which setVolume,
 * onVideoPrepared, onViewComplete and finish read, so a newer instance's loadAd replaces the view
 * they act on.
 */
package biz.ixdebex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.http.Command;
import biz.ixdebex.ads.layout.WebAdLayout;
import biz.ixdebex.ads.listener.AdRepNativePrerollManager;
import biz.ixdebex.ads.track.AdRequest2;
import biz.ixdebex.ads.track.ImpressionTracker;
import biz.ixdebex.ads.track.RewardTracker;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.util.CountdownTimer;
import biz.ixdebex.ads.util.Logger2;

import java.util.HashMap;

public class AdRepNativePrerollView implements AdRepPrerollVideoView.AdRepPrerollVideoListener, Command.OnCommandResultListener {
    /**
     * Set on a successful ad response and again when the video is prepared; while true, loadAd
     * sends no new request.
     */
    private boolean adLoaded = false;
    /**
     * Video length taken from maxDuration and treated as seconds: the countdown multiplies it by
     * 1000 and the progress bar uses it directly as its maximum.
     */
    private int duration = 0;
    Context context;
    WebAdLayout controlView;
    CountdownTimer countDownTimer;
    AdItem adItem;
    AdRepNativePrerollManager.AdRepNativePrerollListener listener;
    private ProgressBarHandler progressHandler;
    private AdRequest2 requestTask;
    AppInfo appInfo;
    AdRepPrerollVideoView videoView;

    public AdRepNativePrerollView(Context context) {
        this.context = context;
        AdInfo.fetchAdIdAsync(context);
    }

    /**
     * Does nothing when no timer exists, so finish and both click handlers can call it whether or
     * not onVideoStart ran.
     */
    final void clearTimer() {
        if (countDownTimer != null) {
            Logger2.log("IxdeBex", "========= clearTimer(): ");
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * @param volume Volume between 0-100
     */
    static void setVolume(int volume){
        // Maps the 0-100 scale logarithmically as gain = 1 - log(100 - volume) / log(100). Volume
        // 0 gives 1 - 1 = 0, volume 90 gives 1 - log 10 / log 100 = 0.5, and volume 100 gives 1.0.
        // The gain is applied only while the player is playing; an IllegalStateException from the
        // player is printed and ignored.
        int max = 100;
        int remaining = max - volume;
        // log(0) is treated as 0 so full volume maps to 1
        float logVolume = (float) (1.0 - (remaining > 0 ? Math.log(remaining) : 0.0) / Math.log(max));
        try {
            if (AdRepRef.videoView.mediaPlayer != null && AdRepRef.videoView.mediaPlayer.isPlaying()){
                AdRepRef.videoView.mediaPlayer.setVolume(logVolume, logVolume);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the video, stops the timer and removes the view from its parent.
     */
    public void finish() {
        // Tears down in this order: shared video, timer, then the control view detached from its
        // parent. Both listener references are cleared so the app gets no further events.
        if (AdRepRef.videoView != null) {
            AdRepRef.videoView.releaseResources();
        }
        AdRepRef.videoView = null;
        clearTimer();
        if (controlView != null) {
            ViewGroup parent = (ViewGroup)controlView.getParent();
            if (parent != null) {
                parent.removeView(controlView);
            }
        }
        if (AdRepNativePrerollManager.listener != null) {
            AdRepNativePrerollManager.listener = null;
        }
        listener = null;
    }

    public View getView() {
        return controlView;
    }

    /**
     * Return current Preroll Status
     */
    public boolean isLoadAd() {
        return adLoaded;
    }

    public void loadAd() {
        // Views are built only on the first call, and the video view is registered in AdRepRef
        // before the web layout is built from it. appInfo must be set beforehand, since its map is
        // cloned for the request.
        if (controlView == null) {
            // Create Video AdView
            videoView = new AdRepPrerollVideoView(context);
            videoView.init(this);
            AdRepRef.videoView = videoView;
            // Init Control View

            controlView = new WebAdLayout(context);
            controlView.buildWebLayout(AdRepRef.videoView);
        }
        if (!adLoaded) {
            final HashMap<String, String> params = (HashMap<String, String>)appInfo.getAppInfo().clone();

            // display and start a progressBar

            if (progressHandler == null) {
                Logger2.log("IxdeBex", "****** ProgressBarHandler started");
                progressHandler = new ProgressBarHandler(controlView.container, context);
                progressHandler.show();
            }

            // send a request
            requestTask = new AdRequest2(context, params);
            requestTask.setOnCommandResult(this);
            requestTask.execute();
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        if (command.getErrorCode() == Command.ERR_SUCCESS) {
            adItem = ((AdRequest2) command).getAdItem();
            // A success is an item with retCode 0; a nonzero retCode reports the server's code and
            // message, and a missing item reports the command's error. The URL is handed to the
            // video view only when a listener is registered.
            if(adItem != null && adItem.retCode == 0) {
                // SUCCESS
                if (listener != null) {
                    adLoaded = true;
                    videoView.setVideoURI(Uri.parse(adItem.videoUrl));
                    listener.onReceiveAd();
                }
            } else if (adItem != null && adItem.retCode != 0) {
                // Failed response
                if (listener != null) {
                    listener.onFailedToReceiveAd(adItem.retCode, adItem.retMsg);
                    adLoaded = false;
                }
            } else {
                if (listener != null) {
                    listener.onFailedToReceiveAd(command.getErrorCode(), command.getErrorMessage());
                    adLoaded = false;
                }
            }
        } else {
            if (listener != null) {
                listener.onFailedToReceiveAd(command.getErrorCode(), command.getErrorMessage());
                adLoaded = false;
            }
        }
    }

    public void onSkip() {
        listener.onSkip();
    }

    @Override
    public void onVideoError() {
        // TODO : Handle error
    }

    @Override
    public void onVideoPrepared() {
        Logger2.log("IxdeBex", "************** onVideoPrepared() is called.");

        adLoaded = true;
        // The button's tag carries the sound state, "ON" or "OFF". Each tap flips the tag and icon
        // and sets volume 0 or 100 via setVolume.
        controlView.soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag().equals("ON")) {
                    controlView.soundButton.setTag("OFF");
                    controlView.soundButton.setImageBitmap(AdInfo.loadAssetBitmap(context, "sound_off.png"));
                    setVolume(0);
                } else {
                    controlView.soundButton.setTag("ON");
                    controlView.soundButton.setImageBitmap(AdInfo.loadAssetBitmap(context, "sound_on.png"));
                    setVolume(100);
                }
            }
        });
        controlView.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkip();
            }
        });
        controlView.siteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the inline ad and opens AdRepPrerollActivity with the countdown's initial
                // interval and remaining time, or 0 for both when there is no timer. The inline
                // timer is then cleared, and the listener is passed through the static
                // AdRepNativePrerollManager.listener for the activity to use.
                controlView.setVisibility(View.INVISIBLE);
                final HashMap<String, String> params = (HashMap<String, String>)appInfo.getAppInfo().clone();

                Intent intent = new Intent((Activity)context, AdRepPrerollActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("adItem", adItem);
                intent.putExtra("appInfo", params);
                intent.putExtra("adType", "native");
                int timeLeft = 0;
                if (countDownTimer != null) {
                    intent.putExtra("totalCountdown", (int)countDownTimer.getInitialInterval());
                    timeLeft = (int)countDownTimer.getRemaining();
                } else {
                    intent.putExtra("totalCountdown", 0);
                }
                intent.putExtra("timeLeft", timeLeft);
                clearTimer();
                AdRepNativePrerollManager.listener = listener;
                context.startActivity(intent);
            }
        });
        // A tap anywhere on the control view does the same as a tap on the site label.
        controlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlView.setVisibility(View.INVISIBLE);
                final HashMap<String, String> params = (HashMap<String, String>)appInfo.getAppInfo().clone();

                // go to preroll activity
                Intent intent = new Intent((Activity)context, AdRepPrerollActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("adItem", adItem);
                intent.putExtra("appInfo", params);
                intent.putExtra("adType", "native");
                int timeLeft = 0;
                if (countDownTimer != null) {
                    intent.putExtra("totalCountdown", (int)countDownTimer.getInitialInterval());
                    timeLeft = (int)countDownTimer.getRemaining();
                } else {
                    intent.putExtra("totalCountdown", 0);
                }
                intent.putExtra("timeLeft", timeLeft);
                clearTimer();
                AdRepNativePrerollManager.listener = listener;
                context.startActivity(intent);
            }
        });

        // Read from the shared AdRepRef.videoView, set to this view in loadAd. It sizes the
        // progress bar here and the countdown in onVideoStart.
        duration = AdRepRef.videoView.maxDuration;

        progressHandler.hide();

        if (listener != null) {
            listener.onReadyToPlayAd();
        }

        controlView.progressBar.setMax(duration);
        controlView.progressBar.setMin(0);
    }

    @Override
    public void onVideoStart() {
        progressHandler.hide();
        progressHandler = null;
        // The timer runs one second past the video length and ticks every 500 ms. The subclass
        // copies duration into its own field, so each tick uses the length fixed at start.
        countDownTimer = new CountdownTimer((duration + 1)*1000, 500, true) {
            private int duration = AdRepNativePrerollView.this.duration;
            private long endTime = (duration + 1)*1000;
            private boolean warningShown = false;

            @Override
            public void onFinish() {
                Logger2.log("IxdeBex", "### CountDownTimer.onFinish()");
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Logger2.log("IxdeBex", "$$$$$$ getCurrentPosition(): " + videoView.getCurrentPosition()/1000f + " sec");

                // Time left is measured against the video position, not the timer. With duration
                // 15, endTime is 16000; at position 3000, millis is 13000, the label shows 13 and
                // the bar shows 3.0. Once fewer than 1000 ms remain, seconds is 0 and the tick
                // returns without updating.
                long millis = endTime - videoView.getCurrentPosition();
                long seconds = millis/1000;
                if (seconds <= 0) {
                    return;
                }
                controlView.progressBar.setProgressWithAnimation(((duration + 1)*1000 - millis)/1000f);
                controlView.progressText.setText(String.format("%d", seconds));
                if (!warningShown) {
                    // The skip button appears once more than 5 seconds have passed. With duration
                    // 15 that needs seconds of 9 or less, which means a position beyond 6000 ms.
                    // warningShown keeps it from being redone on later ticks.
                    if (duration - seconds > 5) {
                        warningShown = true;
                        controlView.skipButton.setVisibility(View.VISIBLE);
                        controlView.skipButton.bringToFront();
                    }
                }
            }
        }.start();
        // The impression is sent when playback starts, not when the ad is received.
        ImpressionTracker.send(adItem, appInfo.appInfo, context);
    }

    @Override
    public void onViewComplete() {
        Logger2.log("IxdeBex", "************** onViewComplete() is called.");
        if (AdRepRef.videoView != null) {
            AdRepRef.videoView.stopPlayback();
        }
        if (listener != null) {
            listener.onViewComplete(adItem.affiliateId, adItem.offerId, adItem.adPackageName);
        }
        // A reward is sent here only when the ad's rewardType is view_complete.
        if (adItem.rewardType.equals("view_complete")) {
            RewardTracker.send(adItem, appInfo.appInfo, context);
        }
    }

    public void pause() {
        // TODO : Implement
    }

    public void playAd() {
        if (adItem != null && adLoaded) {
        }
    }

    public void resume() {
        // TODO : Implement
    }

    /**
     * Register event to this listener to receive event from IxdeBex
     * @param adRepVideoListener AdRepNativePrerollListener
     */
    public void setAdViewListener(AdRepNativePrerollManager.AdRepNativePrerollListener adRepVideoListener) {
        listener = adRepVideoListener;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * Development site for test purpose
     */
    public void setDevMode() {
        AdDeviceInfo.useStagingHost();
    }

    /**
     * Development site for test purpose
     */
    public void setDevMode2() {
        AdDeviceInfo.useLocalTestHost();
    }

    public void setSound(boolean sound) {
        // TODO : Implement
    }
}
