/*
 * Shows an ad landing page full-screen in a transparent, untitled dialog, with a close button
 * pinned to the top end corner over the web view. The constructor builds the layout tree and wires
 * the close button. setData must then supply the ad item, and doing so also starts loading its
 * landing URL. Both closing paths, the button and the web view's own finishActivity, dismiss this
 * dialog and leave the hosting Activity running.
 */
package biz.ixdebex.ads.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import biz.ixdebex.ads.track.ClickTracker;
import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.util.AdInfo;

import java.util.HashMap;

public class DialogWebView extends Dialog {

	public RelativeLayout totalLayout;
	public RelativeLayout webViewLayout;
	public DisplayWebView webView;

	public RelativeLayout.LayoutParams webViewParam;

	public ImageButton btnClose;
	public RelativeLayout.LayoutParams btnCloseParam;

	AdItem adItem;
	HashMap customParams;

	public DialogWebView(final Context context) {
		super(context);

		// 타이틀바 없애기
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 풀스크린 화면
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 백그라운드 색상 밝게 없애기
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// 전체 레이아웃
		totalLayout = AdInfo.createLayout(this.getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		totalLayout.setBackgroundColor(Color.TRANSPARENT);

		// 웹뷰 레이아웃
		webViewLayout = AdInfo.createLayout(this.getContext(), AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// 웹뷰
		webView = new DisplayWebView(this.getContext()) {
			// Overridden so the web view's post-click flow closes only this dialog, instead of
			// casting its context to an Activity and finishing it.
			@Override
			public void finishActivity() {
				DialogWebView.this.dismiss();
			}
		};
		webView.initWebView();
		webViewParam = AdInfo.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webViewLayout.addView(webView, webViewParam);

		// 클로즈 버튼
		btnCloseParam = AdInfo.createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnCloseParam.addRule(RelativeLayout.ALIGN_PARENT_END);
		btnCloseParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnClose = AdInfo.createImageButton(this.getContext(), AdInfo.loadAssetBitmap(this.getContext(), "close.png"), btnCloseParam);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reports a close event with the share of the countdown that has run, using the
				// item and parameters from the last setData call.
				ClickTracker.send(adItem, customParams, getContext(), "close", webView.playRate());
				DialogWebView.this.dismiss();
			}
		});
		webViewLayout.addView(btnClose);

		totalLayout.addView(webViewLayout);
		this.setContentView(totalLayout);
	}

	/**
	 * Stores the item before loading the page so that the page's JavaScript click callback already
	 * sees it. maxSeconds and remainSeconds only feed the web view's play-rate figure.
	 */
	public void setData(AdItem adItem, HashMap customParams, int maxSeconds,
			int remainSeconds) {
		this.adItem = adItem;
		this.customParams = customParams;
		webView.setData(adItem, customParams);
		webView.loadUrl(adItem.landingUrl);
		webView.setMaxSeconds(maxSeconds);
		webView.setRemainSeconds(remainSeconds);
	}
}
