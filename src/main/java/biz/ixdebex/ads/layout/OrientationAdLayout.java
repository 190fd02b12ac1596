/*
 * Builds a full-screen video ad view tree with two layers. The first is a container with the
 * video, a circular progress indicator with centred text, a sound button at the bottom left and a
 * hidden skip button at the bottom right. The second is a web container, hidden at first, holding
 * a DisplayWebView and a close button. A build method creates container and puts the video in it,
 * then calls addControls, which fills both layers and the public control fields. The build method
 * then stacks both layers in a new root layout. The context must be an Activity, because
 * addControls reads the display size through its window manager. Button width comes from the
 * screen edge that is horizontal in landscape, whatever the current orientation.
 */
package biz.ixdebex.ads.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import biz.ixdebex.ads.AdRepVideoView2;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.view.CircleProgressBar;
import biz.ixdebex.ads.view.DisplayWebView;

final public class OrientationAdLayout extends RelativeLayout {

	private RelativeLayout rootLayout;
    /**
     * Holds the video and its overlaid controls; each build method creates it anew before
     * addControls adds views to it.
     */
    public RelativeLayout container;
    private RelativeLayout.LayoutParams videoParams;
    public VideoView videoView;
    private RelativeLayout progressContainer;
	public CircleProgressBar progressBar;
	public TextView progressText;
	private RelativeLayout.LayoutParams progressTextParams;
	public ImageButton soundButton;
	private RelativeLayout.LayoutParams soundParams;
	public ImageButton skipButton;
	private RelativeLayout.LayoutParams skipParams;
    public RelativeLayout webContainer;
    public DisplayWebView webView;
    private RelativeLayout.LayoutParams webParams;
	public ImageButton closeButton;
    private RelativeLayout.LayoutParams closeParams;
    private Activity activity;
	
	public OrientationAdLayout(Context context) {
		super(context);
		// The cast throws ClassCastException for any context that is not an Activity, so only an
		// Activity can host this layout.
		activity = (Activity) context;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void addControls(){
		
		// calculate the buttons sizes
        Display display = activity.getWindowManager().getDefaultDisplay(); 
        int screenWidth, screenHeight;
        Point size = new Point();
        // API 13 and later read the size through Display.getSize; older versions fall back to the
        // deprecated getWidth and getHeight.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display.getSize(size);   
        	screenWidth = size.x;  
        	screenHeight = size.y;   
        } else {
        	screenWidth = display.getWidth();  
        	screenHeight = display.getHeight();   
        }
        // if orientation is landscape then the width will be width,
        // else the height will be width
        int width;
        int orientation = this.getResources().getConfiguration().orientation;
        // In portrait the height is taken instead, so both orientations measure the same physical
        // edge: a 720x1280 portrait screen and its 1280x720 landscape form both give 1280.
        if (orientation!=Configuration.ORIENTATION_PORTRAIT) {
        	width = screenWidth;
        } else {
        	width = screenHeight;
        }
        
        // The product is truncated to int, so 1280 * 0.0703125 gives exactly 90 pixels, used as
        // the width of the sound, skip and close buttons.
        int buttonSize = (int)(width *.0703125);
        
        // create progress with it`s layout
		progressContainer = AdInfo.createLayout(getContext(), AdInfo.createLayoutParams(AdInfo.getIconSize(getContext(), 30), AdInfo.getIconSize(getContext(), 30)));
		
		progressBar = new CircleProgressBar(getContext());
		progressBar.setColor(Color.GRAY);
		progressBar.setLayoutParams(AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progressContainer.addView(progressBar);
		
		progressText = new TextView(getContext());
		progressTextParams = AdInfo.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressTextParams.addRule(CENTER_IN_PARENT);
		progressText.setTextColor(Color.WHITE);
        progressContainer.addView(progressText, progressTextParams);
   
        // Children added after the video view are drawn over it, so the progress box, sound button
        // and skip button overlay the video.
        container.addView(progressContainer);
        
        // create and add sound button
        soundParams = AdInfo.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The START rule exists only from API 17; the LEFT rule added below places the button on
        // older versions too.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	soundParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
        soundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        soundParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        soundParams.width = buttonSize;
        soundButton = AdInfo.createImageButton(getContext(), AdInfo.loadAssetBitmap(getContext(), "sound_on.png"), soundParams);
        // The tag starts as "ON" to match the sound_on image set on the button.
        soundButton.setTag("ON");
		soundButton.setAdjustViewBounds(true);
		soundButton.setScaleType(ScaleType.CENTER_INSIDE);
		container.addView(soundButton);
		
		// create and add skip button
        skipParams = AdInfo.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	skipParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipParams.width = buttonSize;
        skipButton = AdInfo.createImageButton(getContext(), AdInfo.loadAssetBitmap(getContext(), "skip.png"), skipParams);
        // INVISIBLE rather than GONE, so the button keeps its place in the layout while hidden.
        skipButton.setVisibility(View.INVISIBLE);
		skipButton.setAdjustViewBounds(true);
		skipButton.setScaleType(ScaleType.CENTER_INSIDE);
		container.addView(skipButton);
		
        // create and add DisplayWebView
        webContainer = AdInfo.createLayout(getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts hidden. Because it is added to rootLayout after container, it covers the video
        // once made visible.
        webContainer.setVisibility(View.GONE);
        webView = new DisplayWebView(getContext());
        webView.initWebView();
        webParams = AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webContainer.addView(webView, webParams);
        
        // create close button
        closeParams = AdInfo.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	 closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        // With no vertical rule, the close button sits at the top right, and it is drawn over the
        // web view added before it.
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.width = buttonSize;
        closeButton = AdInfo.createImageButton(getContext(), AdInfo.loadAssetBitmap(getContext(), "close.png"), closeParams);
        closeButton.setAdjustViewBounds(true);
        closeButton.setScaleType(ScaleType.CENTER_INSIDE);
        webContainer.addView(closeButton);
	}

	/**
	 * Creates a plain VideoView aligned to every edge of container, then adds the controls. Each
	 * call appends another rootLayout to this view and points the public fields at the newest
	 * children.
	 */
	public void buildVideoLayout(){
		rootLayout = AdInfo.createLayout(getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// create and add video container
        container = AdInfo.createLayout(getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
        
        videoView = new VideoView(getContext());
        videoParams = AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	videoParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        	videoParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
		videoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		videoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		videoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		videoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		videoView.setLayoutParams(videoParams);
		container.addView(videoView);
		
		// Must run after container exists, since addControls adds views to it. It must also run
		// before the rootLayout adds, because it creates webContainer.
		addControls();
		
		rootLayout.addView(container);
        rootLayout.addView(webContainer);
		addView(rootLayout);
	}
	
	/**
	 * Works like buildVideoLayout, but the given view goes into container unchanged, keeping its
	 * own layout params. The public videoView field is not set on this path.
	 */
	public void buildCustomVideoLayout(AdRepVideoView2 videoView){
		rootLayout = AdInfo.createLayout(getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
        // create and add video container
        container = AdInfo.createLayout(getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
         
        container.addView(videoView);
     
		addControls();
		
		rootLayout.addView(container);
        rootLayout.addView(webContainer);
		addView(rootLayout);
	}
}
