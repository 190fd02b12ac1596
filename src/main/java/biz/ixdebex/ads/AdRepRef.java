package biz.ixdebex.ads;

/**
 * 광고 액티비티에서 재생할 비디오 뷰의 레퍼런스를 보관한다.
 */
public class AdRepRef {
	/**
	 * Single static slot. onDestroy of the preroll activity releases it and sets it to null.
	 */
	static AdRepVideoView2 videoView;
}
