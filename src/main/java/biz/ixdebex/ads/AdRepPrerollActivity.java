/*
 * Plays a video ad and then shows its landing page in a web view, in one of three modes chosen by
 * the intent's adType. "display" plays adItem.videoUrl in the layout's own video view, and
 * "display-event" plays the view stored in AdRepRef. Any other type skips the video and shows the
 * landing page at once, with the countdown figures from the intent. For the two video modes, a
 * CountdownTimer drives the progress bar, reveals the skip button and, on finish, swaps in the
 * landing page. The static playbackState is read and written by the lifecycle callbacks, the skip
 * dialog buttons, onPrepared and the countdown, and decides whether each of them may restart
 * playback. onCreate must run first, because every other method relies on the adType, adItem and
 * layout it sets.
 */
package biz.ixdebex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import biz.ixdebex.ads.layout.OrientationAdLayout;
import biz.ixdebex.ads.track.ClickTracker;
import biz.ixdebex.ads.track.ImpressionTracker;
import biz.ixdebex.ads.track.RewardTracker;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.util.CountdownTimer;
import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.listener.AdRepDisplayManager;
import biz.ixdebex.ads.listener.AdRepNativeManager;
import biz.ixdebex.ads.listener.AdRepNativePrerollManager;

import java.util.HashMap;

/**
 * 비디오 광고를 재생하고 랜딩 페이지를 보여주는 액티비티
 */
public class AdRepPrerollActivity extends Activity {

	/**
	 * Phases kept in playbackState. PAUSE_DLG marks a pause made by the skip dialog, which a
	 * lifecycle pause must not overwrite, and STOPED ends playback so nothing restarts it.
	 */
	enum PlaybackState { 
		NON,
		PLAYING,
		PAUSE,
		PAUSE_DLG,		
		STOPED,
		LANDING_OPENED,
		LANDING_CLOSED,
		STORE_OPENED
		};

	/**
	 * Static, so it is shared by every instance and keeps its last value from one activity to the
	 * next until it is reassigned.
	 */
	static PlaybackState playbackState = PlaybackState.NON;
	OrientationAdLayout layout;
	AdItem adItem;
	HashMap appInfo;
	String adType;
	/**
	 * Read from the intent only for non-display types and handed straight to the landing web view.
	 */
	private int totalCountdown;
	private int timeLeft;
	CountdownTimer countdown;
	private String videoUrl;
	private String landingUrl;
	private MediaPlayer player;
	/**
	 * In seconds. It comes from the intent (default 0), but for "display" onPrepared replaces it
	 * with the video's own length.
	 */
	private int maxDuration = 0;
	/**
	 * Milliseconds saved by pausePlayback, and used by onResume to seek the "display" video back
	 * to where it stopped.
	 */
	private int playPosition = 0;
	/**
	 * True until the first countdown start and impression send, so each instance sends its
	 * impression only once.
	 */
	private boolean initPending = true;
	/**
	 * Remembered so mute() can be applied again after every restart, because applyVolume only
	 * changes a player that is already playing.
	 */
	boolean muted = false;
	private boolean musicActive = false;

	/**
	 * The "OFF" tag is what the sound button's click handler tests to decide whether the next
	 * click mutes or unmutes.
	 */
	final void mute() {
		layout.soundButton.setTag("OFF");
		layout.soundButton.setImageBitmap(AdInfo.loadAssetBitmap(this, "sound_off.png"));
		muted = true;
		applyVolume(0);
	}

	// 0..100 값을 로그 스케일 볼륨으로 변환해 적용한다
	private void applyVolume(int val) {
		// With val 100, n is 0 and the guard leaves logN at 0, so the volume is 1.0. With val 0, n
		// is 100 and the volume is 0. With val 50 the volume is 1 - ln50/ln100, about 0.15.
		// Without the guard, log(0) would give negative infinity.
		int n = 100 - val;
		double logN = 0;
		if (n > 0) {
			logN = Math.log(n);
		}
		float volume = (float)(1.0 - logN / Math.log(100));
		try {
			// "display" uses the player captured in onPrepared, and "display-event" uses the
			// shared view's player. Other types change nothing, and a paused player keeps its
			// previous volume.
			if (adType.equals("display")) {
				if (player != null) {
					if (player.isPlaying()) {
						player.setVolume(volume, volume);
					}
				}
			} else {
				if (adType.equals("display-event")) {
					if (AdRepRef.videoView.mediaPlayer != null) {
						if (AdRepRef.videoView.mediaPlayer.isPlaying()) {
							AdRepRef.videoView.mediaPlayer.setVolume(volume, volume);
						}
					}
				}				
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Does nothing once stopped, or when the video is not playing. Otherwise it saves the position
	 * and pauses the video and countdown together, and leaves PAUSE_DLG untouched so the skip
	 * dialog still owns the pause.
	 */
	private void pausePlayback() {
		if (playbackState == PlaybackState.STOPED) {
			return;
		}
		if (adType.equals("display")) {
			if (layout.videoView != null) {
				if (layout.videoView.isPlaying()) {
					playPosition = layout.videoView.getCurrentPosition();
					layout.videoView.pause();
					if (countdown != null) {
						countdown.pause();
					}
					if (playbackState != PlaybackState.PAUSE_DLG) {
						playbackState = PlaybackState.PAUSE;
					}
				}
			}			
		} else {
			if (adType.equals("display-event")) {
				if (AdRepRef.videoView != null) {
					if (AdRepRef.videoView.isPlaying()) {
						playPosition = AdRepRef.videoView.getCurrentPosition();
						AdRepRef.videoView.pause();
						if (countdown != null) {
							countdown.pause();
						}
						if (playbackState != PlaybackState.PAUSE_DLG) {
							playbackState = PlaybackState.PAUSE;
						}
					}
				}
			}
		}		
	}

	/**
	 * Counts down seconds*1000 ms and ticks every 500 ms. Any earlier countdown is cancelled by
	 * the caller before this replaces it.
	 */
	private void startCountdown(final int seconds) {
		final AdRepPrerollActivity activity = this;
		countdown = new CountdownTimer(seconds * 1000, 500, true) {
			private int durationSec = seconds;
			private boolean skipShown = false;
			@Override
			public final void onFinish() {
				// When time runs out, the player is replaced by the landing page, handed the whole
				// countdown as spent, and the view-complete reward is sent. Failures are only printed.
				// STOPED, as after Stop, keeps a later resume or prepare from playing behind it.
				playbackState = PlaybackState.STOPED;
				try {
					activity.layout.webView.setMaxSeconds((int) getInitialInterval());
					activity.layout.webView.setRemainSeconds(0);
					activity.layout.container.setVisibility(View.GONE);
					activity.layout.webContainer.setVisibility(View.VISIBLE);
					if (AdRepDisplayManager.listener != null) {
						AdRepDisplayManager.listener.onViewComplete(adItem.affiliateId, adItem.offerId, adItem.adPackageName);						
					}
					if (adItem.rewardType.equals("view_complete")) {
						RewardTracker.send(adItem, appInfo ,activity.getApplicationContext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public final void onTick(final long millisUntilFinished) {
				// Example with durationSec 30: at millisUntilFinished 24500, seconds is 24 and the
				// progress is (31000 - 24500) / 1000 = 6.5.
				final long seconds = millisUntilFinished / 1000;
				activity.layout.progressBar.setProgressWithAnimation((float) ((durationSec + 1) * 1000
						- millisUntilFinished )/ 1000.0f);
				activity.layout.progressText.setText(String.format("%d", seconds));
				// With skipTime 5, the skip button fades in at the tick where 30 - 24 = 6 > 5.
				// skipShown keeps the animation from running again, and a skipTime of 0 or less
				// never shows the button.
				if (!skipShown && durationSec - seconds > adItem.skipTime && adItem.skipTime > 0) {
					skipShown = true;
					  AnimationSet animation = new AnimationSet(true);
					  Animation fadein = new AlphaAnimation(0, 1);
					  fadein.setDuration(1000);
					  animation.addAnimation(fadein);
					  activity.layout.skipButton.startAnimation(animation);
					  activity.layout.skipButton.setVisibility(View.VISIBLE);
					  activity.layout.skipButton.bringToFront();
				}
			}
		}.start();
	}

	/**
	 * For display types this only clears the flag that checkMusicActive set. For other types it
	 * does nothing.
	 */
	private void restoreMusic() {
		if (!adType.startsWith("display")) 
			return;
	
		if (musicActive) {
			musicActive = false;
		}		
	}


	private void checkMusicActive() {
		if (!adType.startsWith("display")) 
			return;
	
		AudioManager audioManager = (AudioManager)this.getSystemService(this.AUDIO_SERVICE);			
		// Records whether any music was playing when the activity started or resumed.
		musicActive = audioManager.isMusicActive();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the sensor pick portrait or landscape.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        final AdRepPrerollActivity activity = this;
        // The intent must carry adItem and adType. Non-display types also need totalCountdown and
        // timeLeft as integer strings, or parseInt throws.
        adItem = getIntent().getExtras().getParcelable("adItem");
        appInfo = (HashMap)getIntent().getSerializableExtra("appInfo");
        adType = getIntent().getSerializableExtra("adType").toString();
        maxDuration = getIntent().getIntExtra("maxDuration", 0);
        if (!adType.startsWith("display")) {
            totalCountdown = Integer.parseInt(
                    getIntent().getSerializableExtra("totalCountdown").toString());
            timeLeft = Integer.parseInt(
                    getIntent().getSerializableExtra("timeLeft").toString());
            Log.e("totalCountDown", "" + totalCountdown);
            Log.e("timeLeft", "" + timeLeft);
        }
        videoUrl  = adItem.videoUrl;
        landingUrl = adItem.landingUrl;
        layout = new OrientationAdLayout(activity);   
        // "display-event" requires AdRepRef.videoView to be set before this activity starts,
        // because the layout is built around it.
        if (adType.equals("display-event")) {
        	layout.buildCustomVideoLayout(AdRepRef.videoView);
        } else {
        	layout.buildVideoLayout();
        }

        setContentView(layout);
        
        // Only the video modes have sound and skip buttons to wire.
        if (adType.startsWith("display")) {

			layout.soundButton.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
					// Toggles on the button's tag: "ON" mutes, and anything else unmutes at full
					// volume (applyVolume(100) gives 1.0).
					if (v.getTag().equals("ON")) {
						mute();
	                } else {
						layout.soundButton.setTag("ON");
						layout.soundButton.setImageBitmap(AdInfo.loadAssetBitmap(activity, "sound_on.png"));
						muted = false;
						applyVolume(100);
	                }
	            }
	        });
	
	        layout.skipButton.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
					// Pauses first and then forces PAUSE_DLG, so onPause, onResume and onPrepared
					// leave playback alone until a dialog button is chosen.
					pausePlayback();
					playbackState = PlaybackState.PAUSE_DLG;
					String language = getResources().getConfiguration().locale.getLanguage();
    				String title = "";
    				String msg = "Are you sure you want to skip this Ad?";
    				String ok = "Stop";
    				String cancel = "Continue";
					// Korean devices get Korean texts, and every other language gets English.
					if (language.equals("ko")) {
						msg = "광고 시청을 중단하시겠습니까?";
						ok = "중단";
						cancel = "계속";
					}
					new AlertDialog.Builder(activity)
	    			.setTitle(title)
	    			.setMessage(msg)
	    			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which) {
	    							// STOPED is set before anything else so that no later resume
	    							// or prepare restarts the video. The else branch is the
	    							// "display-event" view, since the skip button is only wired in
	    							// the two display modes.
	    							playbackState = PlaybackState.STOPED;
	    					        if (adType.equals("display")) {
	    								if (layout.videoView.isPlaying()) {
	    									layout.videoView.stopPlayback();
	    								}	    					        	
	    					        } else {
	    					        	if (AdRepRef.videoView.isPlaying()) {
	    					        		AdRepRef.videoView.stopPlayback();
	    					        	}
	    					        }
	    					        activity.countdown.cancel();
	    					        // The web view gets the countdown's initial interval and what
	    					        // remained at the moment of the skip, so the landing page
	    					        // knows how much of the ad was watched.
	    					        layout.webView.setMaxSeconds((int)activity.countdown.getInitialInterval());
	    					        layout.webView.setRemainSeconds((int)activity.countdown.getRemaining());
	    					        layout.container.setVisibility(View.GONE);
	    					        layout.webContainer.setVisibility(View.VISIBLE);    							    									    							
	    						}
	    					})
	    			.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which) {
	    							// Restarts the video and countdown from where pausePlayback
	    							// left them. Mute is applied again after the start because
	    							// applyVolume only affects a playing player.
	    							if (adType.equals("display")) {
	    								layout.videoView.start();		
	    							} else {
	    								AdRepRef.videoView.start();
	    							}
	    							activity.countdown.resume();
	    							playbackState = PlaybackState.PLAYING;
	    					        if (muted) {
	    								mute();
	    					        }
	    						}
	    					}).show();

	            }
	        });
        }
        
        if (adType.equals("display")) {
			// onError returns false, which leaves the error to VideoView's own handling.
			layout.videoView.setVideoURI(Uri.parse(videoUrl));
			layout.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
					return false;
				}
			});
			layout.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public final void onPrepared(MediaPlayer mp) {
					// The first prepare starts playback, sets the progress range from the real
					// duration (30500 ms gives 30 s), restarts the countdown from zero and sends
					// the impression.
					if (activity.initPending) {
						if (mp.isPlaying()) {
							mp.stop();
							mp.release();
							mp = new MediaPlayer();
						}			
						activity.player = mp;
						maxDuration = layout.videoView.getDuration() / 1000;
						layout.progressBar.setMax(maxDuration);
						layout.progressBar.setMin(0);
						layout.videoView.start();
						layout.bringToFront();
						layout.setKeepScreenOn(true);
						initPending = false;					
						if (countdown != null) {
							countdown.cancel();
							countdown = null;
							layout.skipButton.setVisibility(View.INVISIBLE);
						}
						startCountdown(maxDuration);
						ImpressionTracker.send(adItem, appInfo, activity.getApplicationContext());
					} else {
						// Any later prepare resumes at the saved countdown, unless playback was
						// stopped or the skip dialog is open. countdown is non-null here, because
						// the first prepare created it.
						activity.player = mp;
						if (playbackState == PlaybackState.STOPED) {
							return;
						}
						if (playbackState == PlaybackState.PAUSE_DLG) {
							return;
						}
						if (adType.equals("display")) {
							layout.videoView.start();		
						} else {
							AdRepRef.videoView.start();			
						}						
						countdown.resume();
						playbackState = PlaybackState.PLAYING;
				        if (muted) {
							mute();
				        }
					}
				}
			});            
        } else if (!adType.equals("display-event")) {
	        layout.webView.setMaxSeconds(totalCountdown);
	        layout.webView.setRemainSeconds(timeLeft);
	        layout.container.setVisibility(View.GONE);
	        layout.webContainer.setVisibility(View.VISIBLE);
        }
        
        layout.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Reports a "close" click with the web view's play rate. Both listeners are told
				// nothing was downloaded (false), and then the activity finishes.
				ClickTracker.send(adItem, appInfo, activity.getApplicationContext(), "close", layout.webView.playRate());
				playbackState = PlaybackState.LANDING_CLOSED;
                if (AdRepNativePrerollManager.listener != null) {
                	AdRepNativePrerollManager.listener.onClickDownload(false, adItem.affiliateId, adItem.offerId, adItem.adPackageName);
                }
                if (AdRepDisplayManager.listener != null) {
                	AdRepDisplayManager.listener.onClickDownload(false, adItem.affiliateId, adItem.offerId, adItem.adPackageName);
                } 
                activity.finish();
            }
        });        

        // The web view needs the ad data before the landing page loads.
        layout.webView.setData(adItem, appInfo);
		layout.webView.setWebViewClient( new WebViewClient()
		{
			@Override
			public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
			{
			   	// Store links are not loaded in the page. They end the activity, and the store is
			   	// opened here only when IxdeBexManager is not initialized.
			   	if (url.startsWith("market://")) 
	    	   	{
	    		   	Uri uri = Uri.parse(url);
					playbackState = PlaybackState.STORE_OPENED;
					layout.webView.finishActivity();
					if (!IxdeBexManager.initialized) {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));   		
					}
	    		   	return true;
	    	   	}
				// Every other link loads inside the same web view instead of an external browser.
				view.loadUrl(url);
				return true;
		   }
		});
		// The landing page loads now, while the video plays, so it is ready when the web container
		// is shown.
		layout.webView.loadUrl(landingUrl);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Tells the listener of this ad's family that the screen closed, and then clears it so it
		// is notified only once.
		if (adType.startsWith("display")) {
			if (AdRepDisplayManager.listener != null) {
				AdRepDisplayManager.listener.onCloseScreen();
				AdRepDisplayManager.listener = null;
			}
			restoreMusic();
		} else {
			if (AdRepNativePrerollManager.listener != null) {
				AdRepNativePrerollManager.listener.onCloseScreen();
				AdRepNativePrerollManager.listener = null;
			}
		}
		// The shared video view is released and cleared, so a later "display-event" ad needs a
		// fresh one in AdRepRef.
		if (AdRepRef.videoView != null) {
			AdRepRef.videoView.releaseResources();
		}
		AdRepRef.videoView = null;
		layout.videoView = null;
		// Cancelling here stops onFinish and onTick from touching a destroyed layout.
		if (countdown != null) {
			countdown.cancel();
			countdown = null;
		}
		// The display listener is cleared for every ad type, not just display ones.
		AdRepDisplayManager.listener = null;
	}

	@Override
   	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
      	switch (keyCode) {
      	case KeyEvent.KEYCODE_BACK:
      		// Back is swallowed, so only the close button or a store link ends the ad.
      		return true;
      	}
      	return super.onKeyDown(keyCode, event);
   	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the video before the activity leaves the foreground. pausePlayback records the
		// position that onResume later seeks back to.
		pausePlayback();
		restoreMusic();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once stopped, returning to the activity must not touch the video.
		if (playbackState == PlaybackState.STOPED) {
			return;
		}
		checkMusicActive();
		if (adType.equals("display")) {
			// Only the position is restored here. Playback for "display" restarts in onPrepared,
			// unless the skip dialog is open.
			if (playPosition > 0) {
				layout.videoView.seekTo(playPosition);
			}
			if (playbackState != PlaybackState.PAUSE_DLG) {
				playbackState = PlaybackState.PLAYING;
			}
		} else if (adType.equals("display-event")) {
			if (playbackState != PlaybackState.PAUSE_DLG) {
				if (AdRepRef.videoView != null) {
					// Only a plain pause resumes the video and the countdown. The dialog state is
					// left for the dialog buttons.
					if (playbackState == PlaybackState.PAUSE) {
						playbackState = PlaybackState.PLAYING;
						AdRepRef.videoView.start();
						if (countdown != null) {
							countdown.resume();
						}
					} else {
						AdRepRef.videoView.invalidate();
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkMusicActive();
		// Setup runs only from NON or the landing and store states. A return from the background
		// while playing, paused or in the dialog, or after stopping, changes nothing.
		if (playbackState == PlaybackState.PLAYING || playbackState.equals(PlaybackState.PAUSE) 
				|| playbackState.equals(PlaybackState.PAUSE_DLG)) {
			return;
		} else if (playbackState == PlaybackState.STOPED) {
			return;
		}

	 	setAdViewListener();
		// For "display", the countdown and impression wait for onPrepared, so only the state and
		// the listener callback happen here.
		if (adType.equals("display")) {
			playbackState = PlaybackState.PLAYING;
			if (AdRepDisplayManager.listener == null) {
				return;
			}
		} else {
			if (adType.equals("display-event")) {
				playbackState = PlaybackState.PLAYING;
				// The shared view needs no prepare here, so the first onStart starts the countdown
				// with the intent's maxDuration. With the default of 0, the countdown has zero
				// length.
				if (initPending) {
					layout.progressBar.setMax(maxDuration);
					layout.progressBar.setMin(0);
					layout.bringToFront();
					layout.setKeepScreenOn(true);
					if (countdown != null) {
						countdown.cancel();
						countdown = null;
						layout.skipButton.setVisibility(View.INVISIBLE);
					}
					startCountdown(maxDuration);
					initPending = false;					
					ImpressionTracker.send(adItem, appInfo, this.getApplicationContext());
				}
				
				if (AdRepDisplayManager.listener == null) {
					return;
				}
			} else {
				// Native preroll types notify their own listener and never reach the display
				// listener call below.
				if (AdRepNativePrerollManager.listener != null) {
					AdRepNativePrerollManager.listener.onShowScreen();
				}	
				return;
			}
		}
		// Reached only for the two display modes, and only when their listener is set.
		AdRepDisplayManager.listener.onShowScreen();		
	}

	/**
	 * Calls the getListener of this ad's family and ignores what it returns. Any exception is
	 * printed and not thrown.
	 */
	public void setAdViewListener() {
		try {
			if (this.adType.startsWith("display")) {
				AdRepDisplayManager.getListener();
			} else {
				AdRepNativeManager.getListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
