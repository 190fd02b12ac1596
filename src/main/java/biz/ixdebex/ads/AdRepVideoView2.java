/*
 * A SurfaceView that plays one video through a MediaPlayer and reports preparation, completion and
 * errors to an AdRepVideoListener. Call init first: it attaches the surface callback, and without
 * that callback the player never gets a display. Then setVideoURI makes a new player and prepares
 * it asynchronously. The first prepare records the duration and notifies the listener, while any
 * later prepare starts playback at once. A static PlaybackState gates start, pause and seekTo, and
 * the surface callbacks attach the display, resume after a pause and release the player.
 */
package biz.ixdebex.ads;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import biz.ixdebex.ads.util.AdInfo;

import java.io.IOException;

public class AdRepVideoView2 extends SurfaceView {

	/**
	 * Set once, on the first prepare, to whole seconds. For example, 15500 ms becomes 15 by
	 * integer division, and the value stays 0 until then.
	 */
	public int maxDuration = 0;

	public interface AdRepVideoListener {
		void onVideoError();
		void onViewComplete();
		void onVideoPrepared();
	};
	AdRepVideoListener listener;
	MediaPlayer mediaPlayer = null;
	/**
	 * Milliseconds captured by pause and sought to in surfaceChanged while the state is PAUSED.
	 * setVideoURI resets it to 0.
	 */
	private int savedPosition;
	/**
	 * Never set back to true, so only the first video prepared in this view notifies the listener.
	 * Every later prepare starts playing on its own.
	 */
	private boolean firstPrepare = true;

	/**
	 * Fixes the surface buffer to the video's pixel size. A zero width or height means the size is
	 * not yet known and is skipped.
	 */
	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			if (videoWidth != 0 && videoHeight != 0) {
				getHolder().setFixedSize(videoWidth, videoHeight);
			}
		}
	};

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			if(firstPrepare){
				firstPrepare = false;
				state = PlaybackState.READY_TO_PLAY;
				maxDuration = getDuration() / 1000;

				// Get the dimensions of the video
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
				if(listener!=null){
					listener.onVideoPrepared();
				}
			} else {
				state = PlaybackState.READY_TO_PLAY;
				start();
			}
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			listener.onViewComplete();
		}
	};
	/**
	 * Returning true tells MediaPlayer the error was handled, so it does not go on to call the
	 * completion listener.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			state = PlaybackState.ERROR;
			if (listener != null) {
				listener.onVideoError();
			}
			return true;
		}
	};
	protected Context ctx;

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			if (mediaPlayer == null) {
				return;
			}
			
			// Seeks back to the position pause saved before start() resumes from PAUSED.
			if (state == PlaybackState.PAUSED) {
				mediaPlayer.seekTo(savedPosition);
			}
			
			start();
		}

		public void surfaceCreated(SurfaceHolder holder) {
			if (mediaPlayer == null) {
				return;
			}
			// The display can be set only once the surface exists. A player made later gets its
			// display only on the next surfaceCreated.
			mediaPlayer.setDisplay(holder);
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// A paused player is kept alive so that the next surfaceChanged can resume it.
			if(state != PlaybackState.PAUSED){
				releasePlayer();
			}
		}
	};
	/**
	 * Static, so this state is shared by every instance of the class and gates them all.
	 */
	private static PlaybackState state = PlaybackState.NON;
	protected MediaController mediaController;
	protected int videoHeight;
	protected int videoWidth;

	public AdRepVideoView2(Context context) {
		super(context);
		ctx = context;
	}
	private void releasePlayer () {
		if (mediaPlayer != null) {
			// The player is reset before it is released.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	/**
	 * True only for READY_TO_PLAY, PLAYING, PAUSED, SUSPEND and COMPLETED.
	 */
	private static boolean isPlayable () {
		if (state == null || state == PlaybackState.ERROR || state == PlaybackState.NON || state == PlaybackState.PREPARING) {
			return false;
		}
		return true;
	}
	final void releaseResources () {
		releasePlayer();
	}
	public int getCurrentPosition() {
		if (mediaPlayer == null) {
			return 0;
		}
		return mediaPlayer.getCurrentPosition();
	}
	public int getDuration() {
		if (mediaPlayer == null) {
			return 0;
		}
		return mediaPlayer.getDuration();
	}
	public void init(AdRepVideoListener listener) {
		this.listener = listener;
		RelativeLayout.LayoutParams layoutParams = AdInfo.createLayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// START and END rules exist only from API 17. LEFT and RIGHT are added on every version.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		}
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams(layoutParams);
		videoWidth = 0;
		videoHeight = 0;
		getHolder().addCallback(surfaceCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}
	public boolean isPlaying() {
		if (mediaPlayer == null) {
			return false;
		}
		return mediaPlayer.isPlaying();
	}
	public void pause() {
		if (mediaPlayer == null) {
			return;
		}
		// Acts only while the video is actually playing, and saves the position before pausing.
		if (isPlayable ()) {
			if (mediaPlayer.isPlaying()) {
				savedPosition = getCurrentPosition();

				mediaPlayer.pause();
				state = PlaybackState.PAUSED;
			}
		}
	}
	protected void prepareVideo(Uri uri) {
		// Drops any earlier player, so the view holds at most one.
		releasePlayer();

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setDataSource(ctx, uri);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			// PREPARING keeps isPlayable false until onPrepared runs.
			state = PlaybackState.PREPARING;
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException  ex) {
			state = PlaybackState.ERROR;
			// Synchronous setup failures go through the same error path as asynchronous ones, with
			// MEDIA_ERROR_UNKNOWN.
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}
	public void seekTo(int i) {
		if (mediaPlayer == null) {
			return;
		}
		if (isPlayable ()) {
			mediaPlayer.seekTo(i);
		}
	}

	public void setOnPreparedListener(
			MediaPlayer.OnPreparedListener preparedListener) {
	}
	public void setOnErrorListener(
			MediaPlayer.OnErrorListener errorListener) {
	}
	public void setOnCompletionListener(
			MediaPlayer.OnCompletionListener completionListener) {
	}

	public void setVideoURI(Uri uri) {
		// Cleared so that a new video does not seek to the old video's position.
		savedPosition = 0;
		prepareVideo(uri);
		requestLayout();
	}
	public void start() {
		if (mediaPlayer == null) {
			return;
		}
		// Broadcasts a pause command to the stock music service before playback.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		ctx.sendBroadcast(i);
		// Only READY_TO_PLAY or PAUSED start the player, so a repeat call while PLAYING does
		// nothing.
		if (state == PlaybackState.READY_TO_PLAY) {
			mediaPlayer.start();
			state = PlaybackState.PLAYING;
		} else if (state == PlaybackState.PAUSED) {
			mediaPlayer.start();
			state = PlaybackState.PLAYING;
		}
	}
	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	enum PlaybackState {
		NON,
		PREPARING,
		READY_TO_PLAY,
		PLAYING,
		PAUSED,
		SUSPEND,
		COMPLETED,
		ERROR,
	}
}
