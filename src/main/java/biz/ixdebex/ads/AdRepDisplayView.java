/*
 * Requests a display ad from the ad server and, when one arrives, launches AdRepDisplayActivity to
 * show it, reporting results to an AdDisplayListener. setAppInfo and setAdViewListener come first,
 * then loadAd. onCommandCompleted receives the AdRequest2 result; in preparing mode it also starts
 * buffering the video, so onVideoPrepared reports readiness. playAd hands the ad, a copy of the
 * app info and the listener to the activity through the intent and static fields. Playback
 * progress is read back from the static AdRepDisplayActivity.playbackState, which the activity
 * shares.
 */
package biz.ixdebex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.http.Command;
import biz.ixdebex.ads.listener.AdRepDisplayManager;
import biz.ixdebex.ads.track.AdRequest2;
import biz.ixdebex.ads.util.AdInfo;

import java.util.HashMap;

public class AdRepDisplayView implements AdRepVideoView2.AdRepVideoListener, Command.OnCommandResultListener {
    /**
     * Set only while a listener is registered. playAd refuses to start without it and clears it
     * after launching, so each launch needs a fresh loadAd.
     */
    private boolean adReady = false;
    private AppInfo appInfo;
    private Context context;

    private AdRepDisplayManager.AdDisplayListener adListener;
    private AdItem adItem;
    private AdRequest2 loader;
    /**
     * False after setWaitPreparingMode. Readiness is then also signalled by the buffered video,
     * and the activity gets the display-event type.
     */
    private boolean normalMode = true;

    /**
     * Create AdRepDisplayView to load an Ad in Display Format.
     */
    public AdRepDisplayView(Context context) {
        this.context = context;
        AdInfo.fetchAdIdAsync(context);
    }

    /**
     * @return true when user did watch ad
     */
    public boolean didAd() {
        // Counts as watched once the activity has reached LANDING_CLOSED or any state with a
        // higher code. playAd and resetAdState set NON, so this turns false again at each launch.
        return AdRepDisplayActivity.playbackState.code >= AdRepDisplayActivity.PlaybackState.LANDING_CLOSED.code;
    }

    /**
     * Finish activity/display when leaving.
     * Without a running activity, releases the buffered video view.
     */
    public void finish() {
        // When no activity is running, the video view buffered in preparing mode is released here
        // instead.
        if (AdRepDisplayActivity.instance != null) {
            AdRepDisplayActivity.instance.finish();
            AdRepDisplayActivity.instance = null;
        } else if (AdRepRef.videoView != null) {
            AdRepRef.videoView.releaseResources();
            AdRepRef.videoView = null;
        }
    }

    /**
     * Return state of prepared mode.
     */
    public boolean isPreparingMode() {
        return !normalMode;
    }

    /**
     * Send request to ask for ad server.
     */
    public void loadAd() {
        adItem = null;
        // appInfo must be set first; the map is cloned so the request works on its own copy of the
        // parameters.
        HashMap<String, String> params = (HashMap<String, String>)appInfo.getAppInfo().clone();
        loader = new AdRequest2(context, params);
        loader.setOnCommandResult(this);
        loader.execute();
    }

    @Override
    public void onCommandCompleted(Command command) {
        if (command.getErrorCode() == Command.ERR_SUCCESS) {
            adItem = ((AdRequest2) command).getAdItem();
            // Three outcomes: an item with retCode 0 is a success, an item with a nonzero retCode
            // reports the server's code and message, and a missing item falls back to the
            // command's own error.
            if (adItem != null && adItem.retCode == 0) {
                // SUCCESS
                if (adListener != null) {
                    adReady = true;
                    adListener.onReceiveAd();
                    // In preparing mode the video is also buffered into the shared
                    // AdRepRef.videoView, whose prepared callback signals onReadyToPlayAd; playAd
                    // later passes that view's maxDuration to the activity.
                    if (!normalMode) {
                        // Create AdRepVideoView2 to buffer data.
                        if (adItem != null) {
                            AdRepRef.videoView = new AdRepVideoView2(context);
                            AdRepRef.videoView.init(this);
                            AdRepRef.videoView.setVideoURI(Uri.parse(adItem.videoUrl));
                        }
                    }
                }
            } else if (adItem != null && adItem.retCode != 0) {
                // Failed response
                if (adListener != null) {
                    adListener.onFailedToReceiveAd(adItem.retCode, adItem.retMsg);
                    adReady = false;
                }
            } else {
                if (adListener != null) {
                    adListener.onFailedToReceiveAd(command.getErrorCode(), command.getErrorMessage());
                    adReady = false;
                }
            }
        } else {
            if (adListener != null) {
                adListener.onFailedToReceiveAd(command.getErrorCode(), command.getErrorMessage());
                adReady = false;
            }
        }
    }

    @Override
    public void onVideoError() {
        // Does nothing
    }

    @Override
    public void onVideoPrepared() {
        adReady = true;
        adListener.onReadyToPlayAd();
    }

    @Override
    public void onViewComplete() {
        // Does nothing
    }

    /**
     * Start AdRepDisplayActivity to show Ad.
     */
    public void playAd() {
        if (adItem != null && adReady) {
            final HashMap<String, String> params = (HashMap<String, String>)appInfo.getAppInfo().clone();

            // go to display activity
            Intent intent = new Intent((Activity)context, AdRepDisplayActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("adItem", adItem);
            intent.putExtra("appInfo", params);
            if (normalMode) {
                intent.putExtra("adType", "display");
            } else {
                intent.putExtra("adType", "display-event");
                if (AdRepRef.videoView != null) {
                    intent.putExtra("maxDuration", AdRepRef.videoView.maxDuration);
                }
            }
            // The activity reads the listener from this static field. playbackState restarts at
            // NON so didAd stays false until this showing progresses.
            AdRepDisplayManager.listener = adListener;
            AdRepDisplayActivity.playbackState = AdRepDisplayActivity.PlaybackState.NON;
            context.startActivity(intent);
            adReady = false;
        }
    }

    /**
     * Clean AdRepDisplayActivity current state.
     */
    public void resetAdState() {
        AdRepDisplayActivity.playbackState = AdRepDisplayActivity.PlaybackState.NON;
    }

    /**
     * Setup Listener to receive all display ad event.
     * @param listener AdDisplayListener
     */
    public void setAdViewListener(AdRepDisplayManager.AdDisplayListener listener) {
        adListener = listener;
    }

    /**
     * Setup AppInfo
     * @param appInfo AppInfo
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * Activate Development Mode.
     */
    public void setDevMode() {
        AdDeviceInfo.useStagingHost();
    }

    /**
     * Activate Prepared Mode which will give you flexibility to control buffering.
     */
    public void setWaitPreparingMode() {
        normalMode = false;
    }
}
