/*
 * Builds a video ad view tree with a caption label and a web layer. videoContainer holds the given
 * video view, a circular progress indicator, a sound button, a hidden skip button and a top-right
 * label. webContainer, hidden at first, holds a DisplayWebView and a close button. buildWebLayout
 * builds all of it in one pass, then adds both layers to container and container to this view. The
 * context must be an Activity, because the display size is read through its window manager. Only
 * container, the label, and the progress, sound and skip controls are public; the web view, its
 * container and the close button stay private. Button width is one eighth of the current screen
 * width.
 */
package biz.ixdebex.ads.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.ixdebex.ads.AdRepVideoView2;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.view.CircleProgressBar;
import biz.ixdebex.ads.view.DisplayWebView;

final public class WebAdLayout extends RelativeLayout {

	public RelativeLayout container;
	private RelativeLayout.LayoutParams siteLabelParams;
	public TextView siteLabel;
    private RelativeLayout videoContainer;
    private RelativeLayout progressContainer;
	public CircleProgressBar progressBar;
	public TextView progressText;
	private RelativeLayout.LayoutParams progressTextParams;
	public ImageButton soundButton;
	private RelativeLayout.LayoutParams soundParams;
	public ImageButton skipButton;
	private RelativeLayout.LayoutParams skipParams;
    private RelativeLayout webContainer;
    private DisplayWebView webView;
    private RelativeLayout.LayoutParams webParams;
	private ImageButton closeButton;
    private RelativeLayout.LayoutParams closeParams;
    private Activity activity;
	
	public WebAdLayout(Context context) {
		super(context);
		// The cast throws ClassCastException for any context that is not an Activity, so the
		// layout can only be created from an Activity.
		activity = (Activity) context;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void buildWebLayout(AdRepVideoView2 videoView){
		
		// Outermost view of the tree; videoContainer and then webContainer are added to it at the
		// end, so the web layer draws over the video when shown.
		container = AdInfo.createLayout(getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
        // create and add video container
        videoContainer = AdInfo.createLayout(getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoContainer.setVisibility(View.VISIBLE);
        
		videoContainer.addView(videoView);
		
		// calculate the buttons sizes
        Display display = activity.getWindowManager().getDefaultDisplay(); 
        int screenWidth, screenHeight;
        Point size = new Point();
        // API 13 and later use Display.getSize; older versions use the deprecated getWidth and
        // getHeight.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display.getSize(size);   
        	screenWidth = size.x;  
        	screenHeight = size.y;   
        } else {
        	screenWidth = display.getWidth();  
        	screenHeight = display.getHeight();   
        }
		// These values and the DisplayMetrics values below only go to standard output; none of
		// them feeds the layout.
		System.out.println("width        = " + screenWidth);
		System.out.println("height       = " + screenHeight);

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		int density = metrics.densityDpi;
		float xdpi = metrics.xdpi;
		float ydpi = metrics.ydpi;

		System.out.println("widthPixels  = " + width);
		System.out.println("heightPixels = " + height);
		System.out.println("densityDpi   = " + density);
		System.out.println("xdpi         = " + xdpi);
		System.out.println("ydpi         = " + ydpi);
		
        // One eighth of the current width, truncated: 1080 pixels gives 135, used for the sound,
        // skip and close buttons, so the size changes with orientation.
        int buttonSize = (int)(screenWidth *.125);
        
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
        // Added after the video view, so the progress box and the buttons below overlay the video.
        videoContainer.addView(progressContainer);
        
        // create and add sound button
        soundParams = AdInfo.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The START rule needs API 17; the LEFT rule below places the button on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	soundParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
        soundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        soundParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        soundParams.width = buttonSize;
        soundButton = AdInfo.createImageButton(getContext(), AdInfo.loadAssetBitmap(getContext(), "sound_on.png"), soundParams);
        // The tag starts as "ON" to match the sound_on image.
        soundButton.setTag("ON");
		soundButton.setAdjustViewBounds(true);
		soundButton.setScaleType(ScaleType.CENTER_INSIDE);
		videoContainer.addView(soundButton);
		// create and add the skip button
        skipParams = AdInfo.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	skipParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipParams.width = buttonSize;
        skipButton = AdInfo.createImageButton(getContext(), AdInfo.loadAssetBitmap(getContext(), "skip.png"), skipParams);
        // INVISIBLE keeps the button's space in the layout while it is hidden.
        skipButton.setVisibility(View.INVISIBLE);
		skipButton.setAdjustViewBounds(true);
		skipButton.setScaleType(ScaleType.CENTER_INSIDE);
		videoContainer.addView(skipButton);
		// Pinned to the top right. The height of 100 is in raw pixels, not scaled by density,
		// while the width wraps the text.
		siteLabelParams = AdInfo.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		siteLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		siteLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		siteLabelParams.height = 100;
		siteLabel = new TextView(activity);
		siteLabel.setTextColor(Color.WHITE);
		siteLabel.setText("Advertiser's site!");
		siteLabel.setGravity(Gravity.CENTER);

		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.GRAY);
		gd.setStroke(2, Color.WHITE);
		gd.setCornerRadius(1f);
		// Alpha 100 out of 255 makes the whole drawable, gray fill and 2-pixel white border alike,
		// partly transparent.
		gd.setAlpha(100);
		// setBackground exists from API 16; earlier versions need the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			siteLabel.setBackground(gd);
		} else {
			siteLabel.setBackgroundDrawable(gd);
		}
		siteLabel.setLayoutParams(this.siteLabelParams);
		videoContainer.addView(siteLabel);
		
        // create and add DisplayWebView
        webContainer = AdInfo.createLayout(getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hidden at start; making it visible covers the video, since it is added to container
        // after videoContainer.
        webContainer.setVisibility(View.GONE);
        webView = new DisplayWebView(getContext());
        webView.initWebView();
        webParams = AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webContainer.addView(webView, webParams);
        // create and add close button
        closeParams = AdInfo.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	 closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        // No vertical rule is set, so the close button sits at the top right, drawn over the web
        // view added before it.
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.width = buttonSize;
        closeButton = AdInfo.createImageButton(getContext(), AdInfo.loadAssetBitmap(getContext(), "close.png"), closeParams);
        closeButton.setAdjustViewBounds(true);
        closeButton.setScaleType(ScaleType.CENTER_INSIDE);
        webContainer.addView(closeButton);
        
        // Order matters: videoContainer first and webContainer second puts the web layer on top.
        container.addView(videoContainer);
        container.addView(webContainer);
        addView(container);
	}
}
