/*
 * Wraps VideoView to fill its RelativeLayout parent and to report how far a video has got. The
 * static currentState moves to PREPARING in setVideoURI, READY_TO_PLAY in onPrepared, COMPLETED on
 * completion and ERROR on error. Prepare and error are also forwarded to an AdRepVideoListener.
 * init must run before setVideoURI so these listeners are attached. Because currentState is
 * static, all instances share it and the latest event from any of them wins.
 */
package biz.ixdebex.ads;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.util.Logger2;

public class AdRepVideoView extends VideoView {	
	public interface AdRepVideoListener {
		public void onVideoPrepared();
		public void onVideoError();		
	}

    public enum VideoState {
		/**
		 * Each state carries a numeric code from 0 to 5 in its state field.
		 */
		NON(0), PREPARING(1), READY_TO_PLAY(2), PLAYING(3), COMPLETED(4), ERROR(5);
		public int state;
		private  VideoState(int i) {
			state = i;
		}
	}
	/**
	 * Starts at NON and is not reset in this class.
	 */
	public static VideoState currentState = VideoState.NON;
	public int maxDuration = 0;
	MediaPlayer mediaPlayer;
	AdRepVideoListener listener;
	public AdRepVideoView(Context c) {
		super(c);
	}
	public void init(AdRepVideoListener listener) {
		Logger2.debug("IxdeBex" , "------------------ init() is called.");
		this.listener = listener;
		// MATCH_PARENT plus every edge rule, in both the direction-relative START/END form and the
		// absolute LEFT/RIGHT form, pins the view to all four sides of its parent.
		RelativeLayout.LayoutParams params = AdInfo.createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_START);
		params.addRule(RelativeLayout.ALIGN_PARENT_END);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.setLayoutParams(params);		
		this.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				currentState = VideoState.ERROR;
				String sError = "default";
		        // The code is turned into a name only for the log. Codes that are not listed log
		        // "default".
		        switch (what) {
	            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
	            	sError = "MEDIA_ERROR_UNKNOWN";
	            	break;
	            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
	            	sError = "MEDIA_ERROR_SERVER_DIED";
	            	break;
	            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
	            	sError = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
	            	break;
	            case MediaPlayer.MEDIA_ERROR_IO:
	            	sError = "MEDIA_ERROR_IO";
	            	break;
	            case MediaPlayer.MEDIA_ERROR_MALFORMED:
	            	sError = "MEDIA_ERROR_MALFORMED";
	            	break;
	            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
	            	sError = "MEDIA_ERROR_UNSUPPORTED";
	            	break;
	            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
	            	sError = "MEDIA_ERROR_TIMED_OUT";
	            	break;
		        }
				Logger2.debug("IxdeBex", "------------------ " + sError);
				if (listener != null) {
					listener.onVideoError();
				}
				// Returning true marks the error as handled, so VideoView does not also report a
				// completion over ERROR.
				return true;
			}
		});    	
		this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger2.debug("IxdeBex", "------------------ onCompletion()");
				// Completion only updates the state, and no listener is called.
				currentState = VideoState.COMPLETED;
			}
		});
	   	this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				Logger2.debug("IxdeBex", "------------------ onPrepared()");
				// Keeps the prepared player and the length in whole seconds (15400 ms gives 15)
				// for other code to read.
				mediaPlayer = mp;
				currentState = VideoState.READY_TO_PLAY;
				maxDuration = getDuration() / 1000;
				if (listener != null) {
					listener.onVideoPrepared();
				}
			}
		});   	
	}
	@Override
	public void setVideoURI(final Uri uri) {
		Logger2.debug("IxdeBex", "------------------ setVideoURI() is called.");
		currentState = VideoState.PREPARING;
		super.setVideoURI(uri);
	}
}
