/*
 * A WebView for ad landing pages that exposes a JavaScript object named video_ads. Its click
 * method reports the click, may grant a reward, notifies the registered download listeners and
 * tells the page where to redirect. The host calls initWebView, then setData, setMaxSeconds and
 * setRemainSeconds, and these values feed the tracking calls and the play-rate percentage. When
 * the click notification answer arrives, the tracking URL's placeholders are filled. On the UI
 * thread the view then either follows that URL or opens the market page and finishes, or it falls
 * back to the market page in place.
 */
package biz.ixdebex.ads.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import biz.ixdebex.ads.track.ClickTracker;
import biz.ixdebex.ads.track.RewardTracker;
import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.util.Logger2;
import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.http.Command;
import biz.ixdebex.ads.http.HttpRequestCommand;
import biz.ixdebex.ads.listener.AdRepDisplayManager;
import biz.ixdebex.ads.listener.AdRepNativePrerollManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayWebView extends WebView {

	Context context;
	Handler mHandler = new Handler();

	private int maxSeconds = 0;
	private int remainSeconds = 0;

	// Download for the button click (JavaScript Interface)
	AdItem adItem;
	HashMap customParams;
	String outTrackingUrl;
	String marketUrl; // Link Format : market://details?id=appid
	String fallbackUrl;
	

	public DisplayWebView(Context context) {
		super(context);
		this.context = context;
	}

	public void finishActivity() {
		((Activity) getContext()).finish();
	}

	public int getMaxSeconds() {
		return maxSeconds;
	}

	public int getRemainSeconds() {
		return remainSeconds;
	}

	// WebView 초기화
	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		// JavaScript must stay enabled for the video_ads bridge registered below. Caching is
		// turned off so each load fetches the landing page anew.
		WebSettings set = this.getSettings();
		set.setJavaScriptEnabled(true);
		set.setLoadWithOverviewMode(true);
		set.setUseWideViewPort(false);
		set.setDomStorageEnabled(true);

		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);

		set.setBuiltInZoomControls(false);
		set.setSupportZoom(false);
		set.setSupportMultipleWindows(true);

		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
		set.setAppCacheEnabled(false);

		addJavascriptInterface(new BtnDownloadClick(), "video_ads");
	}

	/**
	 * Gives the truncated percentage of the countdown already elapsed, so max 30 with 12 remaining
	 * gives (30-12)/30*100 = 60. A finished countdown with a positive max returns 100 straight
	 * away. With max 0 and 0 remaining, the float division is 0/0, which is NaN, and the int cast
	 * yields 0.
	 */
	public int playRate() {
		if (maxSeconds > 0 && remainSeconds == 0) {
			return 100;
		}
		Logger2.debug("web left", remainSeconds + "");
		Logger2.debug("web max", maxSeconds + "");
		Logger2.debug("web rate", (int) ((float) (maxSeconds - remainSeconds)
				/ maxSeconds * 100) + "");
		return (int) ((float) (maxSeconds - remainSeconds) / maxSeconds * 100);
	}

	public void setData(AdItem adItem, HashMap customParams) {
		this.adItem = adItem;
		this.customParams = customParams;
	}

	public void setMaxSeconds(int maxSeconds) {
		this.maxSeconds = maxSeconds;
	}

	public void setRemainSeconds(int remainSeconds) {
		this.remainSeconds = remainSeconds;
	}

	// JavaScript -> Java Callback Methods

	public class BtnDownloadClick implements ClickTracker.ClickListener {

		/**
		 * Called from page JavaScript, it returns the URL the page should open. It returns
		 * "noredirect" when outTracking is null or still carries {transaction_id}, and the
		 * redirect then waits for onClickNotificationResponse. If both listeners are set, both
		 * fire: the preroll one with false and the display one with true.
		 */
		@JavascriptInterface
		public String click() {

			ClickTracker.sendWithListener(adItem, customParams, getContext(),
					"click", playRate(), this);
			if (adItem.rewardType.equals("click")) {
				RewardTracker.send(adItem, customParams, getContext());
			}
			
			if (AdRepNativePrerollManager.listener != null) {
				AdRepNativePrerollManager.listener.onClickDownload(false,
						adItem.affiliateId, adItem.offerId, adItem.adPackageName);
			}
			if (AdRepDisplayManager.listener != null) {
				AdRepDisplayManager.listener.onClickDownload(true,
						adItem.affiliateId, adItem.offerId, adItem.adPackageName);
			}

			// An outTracking with "{transaction_id}" is completed once the
			// click notification response arrives
			String trackingUrlWithTransactionId = adItem.outTracking;

			if (trackingUrlWithTransactionId != null
					&& trackingUrlWithTransactionId.indexOf("{transaction_id}") < 0) {
				//Add cust_id for this webview.
				String outTrackingUrl = trackingUrlWithTransactionId;
				if(outTrackingUrl != null) {
					// Inserts cust_id right after the aff_sub5= key, so aff_sub5=&x with cust_id
					// 42 becomes aff_sub5=42&x.
					outTrackingUrl = outTrackingUrl.replace("aff_sub5=", "aff_sub5="+customParams.get("cust_id"));
					Logger2.debug("PromoKit", "****** outTrackingUrl: " + outTrackingUrl);
				}
				return outTrackingUrl;
			} else {
				Logger2.debug("PromoKit", "****** has tid ******");
				return "noredirect";
			}
		}

		/**
		 * Runs after the click notification sent by click(). Only an ERR_SUCCESS response is
		 * parsed, and a malformed body is only logged.
		 */
		@Override
		public void onClickNotificationResponse(int errorCode, String errorMsg, String result) {
			Logger2.debug("PromoKit", "****** onClickNotificationResponse(): "+result);
			if (errorCode == Command.ERR_SUCCESS) {
				try {
					JSONObject jobj = new JSONObject(result);
					// A missing retcode reads as -1, which takes the market fallback branch. A
					// missing tid reads as null.
					int rc = jobj.optInt("retcode", -1);
					final String tid = jobj.optString("tid", null);

					// Fill the placeholders of the tracking URL
					outTrackingUrl = adItem.outTracking;
					if(outTrackingUrl != null)
					{
						if (tid != null) {
							outTrackingUrl = outTrackingUrl.replace("{transaction_id}", 
									tid);
						}
						outTrackingUrl = outTrackingUrl.replace("{affiliate_id}", Integer.toString(adItem.affiliateId));
						outTrackingUrl = outTrackingUrl.replace("{offer_id}", Integer.toString(adItem.offerId));
						outTrackingUrl = outTrackingUrl.replace("{google_aid}", AdDeviceInfo.getAdId(context));
					}
					Logger2.info("onClickNotificationResponse()", "*** out_tracking_replaced: "+outTrackingUrl);
					if (rc == 0) {
						// retcode 0 with a tid: follow the tracking URL
						if (tid != null) {
							// post moves the redirect onto the view's UI thread, where loadUrl and
							// startActivity belong. With retcode 0 but no tid, nothing happens.
							post(new Runnable() {
								public void run() {
									// When OutTracking URL isn't null and landing type is b(inner browser)
									if ("b".equals(adItem.landingType) && outTrackingUrl != null) {
										loadUrl(outTrackingUrl);
									} else {
										if(outTrackingUrl != null) {
											// Outside the in-app browser case, the tracking URL is
											// only requested through HttpRequestCommand before the
											// market page opens and the host closes.
											HttpRequestCommand hrc = new HttpRequestCommand();
											hrc.setUrl(outTrackingUrl);
											hrc.execute();
										}
										marketUrl = "market://details?id="+ adItem.adPackageName;
										Intent i = new Intent(Intent.ACTION_VIEW,
												Uri.parse(marketUrl));
										getContext().startActivity(i);										
										finishActivity();
									}
								}
							});

						}

					} else {
						// Other retcode: load the market page as a fallback
						fallbackUrl = "market://details?id="+ adItem.adPackageName;

						Logger2.info("onClickNotificationResponse()",
								"*** tracking_url_no_tid: "+ fallbackUrl);

						// Any nonzero retcode loads the market page inside this view instead of
						// starting a new activity.
						post(new Runnable() {
							public void run() {
								loadUrl(fallbackUrl);
							}
						});
					}
					return;
				} catch (JSONException e) {
					Logger2.debug("PromoKit", e.toString());
				}
			}
		}
	}
}
