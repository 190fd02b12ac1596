/*
 * Fetches an ad and, when asked for the view, inflates a host-supplied layout whose video view
 * plays the ad inline, with a tap-through to a fullscreen display activity. loadAd sends an
 * AdRequest2, whose result arrives in onCommandCompleted. getView, called after a successful load,
 * inflates the layout named by layout_id in the app info map, finds the video by video_id, and
 * installs the prepared, completion, touch and click listeners. pause saves the playback position,
 * which the prepared listener seeks back to, and the mute flag from setSound is applied when the
 * video is prepared.
 */
package biz.ixdebex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import biz.ixdebex.ads.track.AdRequest2;
import biz.ixdebex.ads.track.ImpressionTracker;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.util.CountdownTimer;
import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.http.Command;
import biz.ixdebex.ads.listener.AdRepNativeManager;
import biz.ixdebex.ads.dev.AdDeviceInfo;

import java.util.HashMap;

/**
 * The ad view.
 */
public class AdRepNativeView implements Command.OnCommandResultListener {

    /**
     * Set to true only by a successful response while a listener is registered; loadAd skips the
     * fetch while it is true.
     */
    private boolean adLoaded = false;
    private AdRepNativeManager.AdNativeListener listener;
    AppInfo appInfo;
    private AdRequest2 fetchTask;
    private View adView = null;
    AdItem adItem;
    Context context;
    
    private CountdownTimer countdownTimer;
    VideoView videoView;
    private int videoDuration = 0;
    /**
     * Position in milliseconds saved by pause; each prepare seeks to it when it is above 0, and it
     * is never reset to 0.
     */
    private int resumePosition = 0;

    /**
     * Cleared on the first prepare, so later onPrepared calls on this object skip the impression.
     */
    private boolean impressionPending = true;
    private boolean touchDown = false;
    /**
     * Read only in onPrepared, so setSound after the video is prepared leaves the current volume
     * unchanged.
     */
    private boolean muted = false;

    public boolean isLoadAd() {
		return adLoaded;
	}

	/**
	 * Requires setAppInfo first, since the request parameters are a shallow clone of the app info
	 * map.
	 */
	public void loadAd() {
		if (!adLoaded) {
			HashMap<String, Object> requestInfo = (HashMap<String, Object>) appInfo.getAppInfo().clone();
			fetchTask = new AdRequest2(context, requestInfo);
			fetchTask.setOnCommandResult(this);
			fetchTask.execute();
		}
    }

    public AdRepNativeView(Context context) {
        this.context = context;
        AdInfo.fetchAdIdAsync(context);
    }

    /**
     * Same four outcomes as the tail view, but success only stores the ad item; the video URI is
     * set later, in getView.
     */
    public void onCommandCompleted(Command cmd) {

        if (cmd.getErrorCode() == Command.ERR_SUCCESS) {
            adItem = ((AdRequest2) cmd).getAdItem();
            if (adItem != null && adItem.retCode == 0) {
                if (listener != null) {
                    adLoaded = true;
                	listener.onReceiveAd();
                }
            } else if (adItem != null && adItem.retCode != 0) {
                if (listener != null) {
                    listener.onFailedToReceiveAd(adItem.retCode, adItem.retMsg);
                    adLoaded = false;
                }
            } else {
                if (listener != null) {
                    listener.onFailedToReceiveAd(cmd.getErrorCode(), cmd.getErrorMessage());
                    adLoaded = false;
                }
            }
        } else {
            if (listener != null) {
                listener.onFailedToReceiveAd(cmd.getErrorCode(), cmd.getErrorMessage());
                adLoaded = false;
            }
        }
    }

    public void setDevMode() {
        AdDeviceInfo.useStagingHost();
    }

    public void setAppInfo(AppInfo a) {
        this.appInfo = a;
    }

    /**
     * Built once and cached; returns null when layout_id is absent. Call it only after
     * onReceiveAd, because it reads the video URL from adItem.
     */
    public View getView() {
    	if (this.adView == null) {
	    	if (appInfo.getAppInfo().containsKey("layout_id")) {
	    		this.adView = View.inflate(context, (Integer) appInfo
	    				.getAppInfo().get("layout_id"), null);
	    		// Without a video_id, the inflated layout is returned with no listeners attached.
	    		if (appInfo.getAppInfo().get("video_id") != null) {
	    			videoView = (VideoView) this.adView
								.findViewById((Integer) appInfo.getAppInfo().get(
										"video_id"));
	    			videoView.bringToFront();
	    			videoView.setVideoURI(Uri.parse(adItem.videoUrl));
	    			
	    			/**
	    			 * Once the video is prepared, start playback and the countdown
	    			 * and send the impression the first time.
	    			 */
	    	        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	    	            @Override
	    	            public void onPrepared(MediaPlayer mediaplayer) {
	    	            	// Duration in whole seconds; for example, 15400 ms becomes 15.
	    	            	videoDuration = videoView.getDuration()/1000;
	    	            	if (resumePosition > 0) {
	    	            		videoView.seekTo(resumePosition);
	    	            	}
	    	            	if (muted) {
	    	            		mediaplayer.setVolume(0, 0);
	    	            	}
	    	            	videoView.start();
	    	            	// Any earlier timer is cancelled first, so repeated prepares do not
	    	            	// leave two timers running.
	    	            	if (countdownTimer != null) {
	    	            		countdownTimer.cancel();
	    	            		countdownTimer = null;
	    	            	}
	    	                
	    	                // The timer spans the whole duration, not the time left after a seek;
	    	                // its callbacks are empty, and it serves only to supply the values
	    	                // read by the click handoff.
	    	                countdownTimer = new CountdownTimer((videoDuration * 1000), 500, true) {
	    	                            @Override
	    	                            public void onTick(long millisUntilFinished) {}
	    	                    
	    	                            @Override
	    	                            public void onFinish() {}
	    	                    
	    	                    }.start();
	    	            	
	    	            	HashMap<String, Object> requestInfo = (HashMap<String, Object>) appInfo.getAppInfo().clone();
		    	            /**
		    	             * Impression tracking the native ad only
		    	             */
		    	            if (impressionPending) {
		    	            	impressionPending = false;
		                    	ImpressionTracker.send(adItem, requestInfo, context);
		                    }
	    	            }
	    	        });
	    	        
	    	        /**
	    	         * Register a callback to be invoked when the end of a media source has been reached during
	    	         * playback.
	    	         */
	    	        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    	        	
	    	        	@Override
	                    public void onCompletion(MediaPlayer mp) {
	    	        		videoView.stopPlayback();
	    	        	}
	    	        });
	    	        
	    	        // Every event is consumed. A click is raised only on an UP that follows a
	    	        // DOWN, and other actions, such as cancel, leave touchDown set.
	    	        videoView.setOnTouchListener(new View.OnTouchListener() {

	    	        	@Override
	    	        	public boolean onTouch(View v, MotionEvent event) {
	    	        		switch (event.getAction()) {
	    	        			case MotionEvent.ACTION_DOWN:
	    	        				touchDown = true;
	    	        				return true;
	    	        			case MotionEvent.ACTION_UP:
	    	        				if (touchDown) {

	    	        					touchDown = false;
	    	        					v.performClick();
	    	        				}
	    	        				return true;
	    	        		}
	    	        		return true;
	    	        	}
	    	        	
	    	        });
	    	        
	    	        videoView.setOnClickListener(new View.OnClickListener() {

	    					@Override
	    					public void onClick(View v) {
	    						/**
	    		                 * Stop actual playing
	    		                 */
	    		                if(videoView.isPlaying()) {
	    		                	videoView.stopPlayback();
	    		                }
	    		                if(countdownTimer != null) {
	    		                	// The cancelled timer is kept rather than set to null, so its
	    		                	// initial interval and remaining value still fill
	    		                	// totalCountdown and timeLeft below.
	    		                	countdownTimer.cancel();

	    		                }
	    		                
	    		                int countDownSec = 0;
	    		                HashMap<String, Object> requestInfo = (HashMap<String, Object>) appInfo.getAppInfo().clone();
	    				    	Intent i = new Intent((Activity) context, AdRepDisplayActivity.class);
	    				    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				    	i.putExtra("adItem", adItem);
	    				    	i.putExtra("appInfo", requestInfo);
	    				    	i.putExtra("adType", "native");
	    				    	if(countdownTimer != null) {
	    		                	i.putExtra("totalCountdown", (int) countdownTimer.getInitialInterval());
	    		                	countDownSec = (int) countdownTimer.getRemaining();
	    		                } else {
	    		                	i.putExtra("totalCountdown", 0);
	    		                }
	    				    	i.putExtra("timeLeft", countDownSec);
	    						// The listener is handed over through the manager's static field,
	    						// because Intent extras cannot carry it.
	    						AdRepNativeManager.listener = listener;
	    				    	context.startActivity(i);
	    					}

	    	        });
	    		}
	    	}
    	}
        return this.adView;
    }

    public void setAdViewListener(AdRepNativeManager.AdNativeListener listener) {

        this.listener = listener;
    }
    
    /**
     * Saves the position only while playing, so pausing twice keeps the first saved position.
     */
    public void pause() {
    	if(videoView != null) {
            if(videoView.isPlaying()) {
            	resumePosition = videoView.getCurrentPosition();
            	videoView.pause();
            }
    	}
    }

    /**
     * Calls start on the existing view; the saved position is used only by the prepared listener.
     */
    public void resume() {
        if(videoView != null) {
            if (!videoView.isPlaying()) {
                videoView.start();
            }
        }
    }
    
    public void setSound(boolean muted) {
    	this.muted = muted;
    }
}
