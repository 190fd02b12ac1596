/*
 * Wraps VideoView so its playback lifecycle is mirrored into a static VideoState and forwarded to
 * one listener. Callers call init first, which makes the view fill its parent and registers error,
 * completion and prepared callbacks. setVideoURI then marks PREPARING, and the MediaPlayer
 * callbacks move the state on to READY_TO_PLAY, COMPLETED or ERROR.
 */
package biz.ixdebex.ads.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import biz.ixdebex.ads.util.AdInfo;

public class AdRepVideoView extends VideoView {

	/**
	 * Whole seconds of the loaded video, truncated from milliseconds in onPrepared, so 15900 ms
	 * gives 15. It stays 0 until a video has been prepared.
	 */
	public int maxDuration = 0;
	
	AdRepVideoListener listener;
	
	public enum VideoState {
		NON(0),PREPARING(1), READY_TO_PLAY(2), PLAYING(3), COMPLETED(4), ERROR(5);
		public int state;
		VideoState(int state) {
			this.state = state;
		}
	}
	/**
	 * Static, so every instance shares one state and the last callback from any view decides it.
	 */
	public static VideoState currentState = VideoState.NON;
	
	public interface AdRepVideoListener {
		public void onVideoPrepared();
		public void onVideoError();
	}
	
	public AdRepVideoView(Context context) {
		super(context);
	}
	
	public void init(AdRepVideoListener l) {
		
		listener = l;
		
		RelativeLayout.LayoutParams videoParam = AdInfo.createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		videoParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		videoParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		videoParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		videoParam.addRule(RelativeLayout.ALIGN_PARENT_START);
		videoParam.addRule(RelativeLayout.ALIGN_PARENT_END);
		setLayoutParams(videoParam);
		setOnErrorListener(new MediaPlayer.OnErrorListener(){

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				currentState = VideoState.ERROR;
				if (listener != null) {
					listener.onVideoError();
				}
				// Handled, so VideoView does not also report a completion over ERROR.
				return true;
			}
			
		});
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				currentState = VideoState.COMPLETED;
			}
		});
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				currentState = VideoState.READY_TO_PLAY;
				maxDuration = getDuration()/1000;
				if(listener != null) {
					listener.onVideoPrepared();
				}
			}
		});
	}
	
	@Override
	public void setVideoURI(Uri uri) {
		// Set before the super call so the state already reads PREPARING when the player starts
		// loading the URI.
		currentState = VideoState.PREPARING;
		super.setVideoURI(uri);
		
	}
	
	
	
}
