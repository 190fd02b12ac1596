/*
 * Extends the base video view for preroll ads. After every prepareVideo it adds two media player
 * hooks. The first reports the first rendered frame through onVideoStart. The second starts
 * playback itself once buffering reaches 100% while the player is idle, and does so once per view.
 * init must run before a video is prepared so the listener is in place. The MediaPlayerControl
 * methods report no pause, no seeking, 0% buffered and audio session 0.
 */
package biz.ixdebex.ads;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;

import biz.ixdebex.ads.util.Logger2;

public class AdRepPrerollVideoView extends AdRepVideoView2 implements MediaController.MediaPlayerControl {
	/**
	 * Set on the first buffering-driven start and never reset, so a view starts playback that way
	 * at most once.
	 */
	boolean started = false;
	AdRepPrerollVideoListener prerollListener;
	public AdRepPrerollVideoView(Context c) {
		super (c);

	}
	public void init(AdRepPrerollVideoListener listener) {
		super.init(listener);
		prerollListener = listener;
	}
	@Override
	protected void prepareVideo(Uri uri) {
		super.prepareVideo(uri);
		// Relies on super.prepareVideo leaving mediaPlayer set, because both hooks are attached to
		// it.
		mediaPlayer.setOnInfoListener(infoListener);
		mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
	}
	
	private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				Logger2.debug("IxdeBex", "######## MediaPlayer.OnInfoListener(): MEDIA_INFO_VIDEO_RENDERING_START");
				prerollListener.onVideoStart();
			}
			// Consumes every info event. onVideoStart fires on the first rendered frame and needs
			// init to have set prerollListener.
			return true;
		}
	};
	
	// 버퍼링이 끝났는데 재생 중이 아니면 한 번만 직접 재생을 시작한다
	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Logger2.debug("IxdeBex", "################ mp.isPlaying(): " + mp.isPlaying());
			if (!mp.isPlaying() && percent == 100) {
				if (!started) {
					started = true;
					mp.start();
					Logger2.debug("IxdeBex", "################ mp.start(); ");
				}
			}
			Logger2.debug("IxdeBex", "################ buffering update: " + percent + "%");
		}
	};
	/**
	 * Fixed answers that show a MediaController no pause or seek controls and no buffer progress.
	 */
	public int getAudioSessionId() {
		return 0;
	}
	public boolean canPause() {
		return false;
	}
	public boolean canSeekBackward() {
		return false;
	}
	public boolean canSeekForward() {
		return false;
	}
	public int getBufferPercentage() {
		return 0;
	}
	/**
	 * Adds a first-frame callback to the prepared and error callbacks.
	 */
	public interface AdRepPrerollVideoListener extends AdRepVideoListener {
		public void onVideoStart();
	}
}
