/*
 * Builds an ad request URL from caller parameters and device data, then turns the JSON reply into
 * one AdItem. The constructor checks four required keys in a fixed order and sets url only when
 * all of them pass; otherwise url is never assigned here. onRequestFinished parses the response
 * body held by the base class and maps any parsing failure to error 500. getAdItem exposes the
 * result, which stays null until onRequestFinished has assigned it.
 */
package biz.ixdebex.ads.track;

import android.content.Context;

import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.http.HttpRequestCommand;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.util.Logger2;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdRequest2 extends HttpRequestCommand {
	private AdItem adItem;
	
	public AdRequest2(Context context, HashMap paramMap)
	{
		// The else-if chain stops at the first failing key, so each call logs at most one error;
		// with both affiliate_id and cust_id missing, only the affiliate message appears.
		boolean valid = true;
		
		if (paramMap.get("affiliate_id") == null
				|| paramMap.get("affiliate_id").toString().trim()
						.equals("")) {
			Logger2.error("IxdeBex", "Enter Your Affiliate Id");
			valid = false;
		} else if (paramMap.get("cust_id") == null
				|| paramMap.get("cust_id").toString().trim()
						.equals("")) {
			Logger2.error("IxdeBex", "Enter Your Cust Id(User identification)");
			valid = false;
		} else if (paramMap.get("ad_shape") == null
				|| !paramMap.get("ad_shape").toString().trim()
				.equals("banner")
				&& !paramMap.get("ad_shape").toString().trim()
						.equals("full")
				&& !paramMap.get("ad_shape").toString().trim()
						.equals("native")
				&& !paramMap.get("ad_shape").toString().trim()
						.equals("video")) {
			// Because && binds tighter than ||, the ad_shape test reads as null OR (matches none
			// of the four values), compared after trimming; charge_type below follows the same
			// pattern with five values.
			Logger2.error("IxdeBex", "ad_shape (banner or full or native or video)");
			valid = false;
		} else if (paramMap.get("charge_type") == null
				|| !paramMap.get("charge_type").toString().trim()
				.equals("all")
				&& !paramMap.get("charge_type").toString().trim()
						.equals("cpc")
				&& !paramMap.get("charge_type").toString().trim()
						.equals("cpm")
				&& !paramMap.get("charge_type").toString().trim()
						.equals("cpa")
				&& !paramMap.get("charge_type").toString().trim()
						.equals("cpvc")) {
			Logger2.error("IxdeBex", "charge_type (all or cpc or cpm or cpa or cpvc)");
			valid = false;
		}
		
		// When validation fails, the constructor leaves url untouched and builds no query at all.
		if (valid) {
			StringBuilder sb = new StringBuilder();
			// Only cust_id passes through urlEncode; affiliate_id and the device values are
			// appended as they are.
			sb.append("affiliate_id="
					+ paramMap.get("affiliate_id"));
			sb.append("&cust_id="
					+ AdInfo.urlEncode(paramMap.get("cust_id").toString()));
			sb.append("&platform=Android");
			sb.append("&app_package_name="
					+ AdDeviceInfo.getPackageName(context));
			sb.append("&sdk_version=1.1.1.0");
			sb.append("&os_version="
					+ AdDeviceInfo.getOsVersion());
			sb.append("&adid="
					+ AdDeviceInfo.getAdId(context));
			
			// prev_adid is sent only when it is non-empty and differs from the current adid; if
			// both ids are the same, the parameter is omitted.
			if (!AdDeviceInfo.getAdId(context).equals(
					AdDeviceInfo.getPrevAdId(context))
					&& !AdDeviceInfo.getPrevAdId(context).equals("")) {
				sb.append("&prev_adid="
						+ AdDeviceInfo.getPrevAdId(context));
			}
			
			sb.append("&network="
					+ AdDeviceInfo.getNetworkType(context));
			sb.append("&language="
					+ AdDeviceInfo.getLanguage(context));
			sb.append("&manufacturer="
					+ AdDeviceInfo.getManufacturer());
			sb.append("&device_model="
					+ AdDeviceInfo.getModel());
			
			setUseHttpClient(false);
			
			// Path layout is host:port/shape/charge_type/request?query, so banner with cpc gives
			// .../banner/cpc/request?affiliate_id=...; File.separator is '/' on Android.
			this.url = "http://" + AdDeviceInfo.host + ":" + AdDeviceInfo.port
					+ File.separator + paramMap.get("ad_shape")
					+ File.separator
					+ paramMap.get("charge_type") + File.separator
					+ "request" + "?" + sb.toString();
		}
	}
	
	@Override
	protected final void onRequestFinished() {
		try {
			// Catching Throwable maps JSON errors, such as a missing required key, and any runtime
			// error to code 500, overwriting whatever code the request had set.
			this.adItem = parseAdItem(getResponseBody());
		}
		catch (Throwable t) {
			errorCode = 500;
			errorMessage = "Server Data Error";
		}
		
		// Both values are logged at error level on every completion, including successful ones.
		Logger2.error("IxdeBex", "errorCode : " + errorCode);
		Logger2.error("IxdeBex", "errorMsg : " + errorMessage);
	}
	
	/**
	 * A null body yields an empty AdItem, and a non-zero retcode returns only the code and
	 * message. Each element of data overwrites the same item, so the last element wins, and an
	 * empty array leaves the fields at their defaults. Keys read with get* are required and throw
	 * when absent; opt* keys fall back to "" or null.
	 */
	private static AdItem parseAdItem(String responseBody) throws JSONException
	{
		AdItem adItem = new AdItem();
		
		if (responseBody == null) {
			return adItem;
		}
		
		Logger2.debug("data", responseBody);
		
		JSONObject jsonObject = new JSONObject(responseBody);
		adItem.retCode = jsonObject.getInt("retcode");
		adItem.retMsg = jsonObject.optString("retmsg", "");
		if (adItem.retCode != 0) {
			return adItem;
		}
		
		JSONArray adArray = jsonObject.getJSONArray("data");
		for (int i = 0; i < adArray.length(); ++i) {
			adItem.serial = adArray.getJSONObject(i).getString(
					"serial");
			adItem.affiliateId = adArray.getJSONObject(i).getInt(
					"affiliate_id");
			adItem.offerId = adArray.getJSONObject(i).getInt(
					"offer_id");
			adItem.adPackageName = adArray.getJSONObject(i).optString(
					"ad_package_name", "");
			adItem.adType = adArray.getJSONObject(i).getString(
					"ad_type");
			adItem.title = adArray.getJSONObject(i).getString(
					"title");
			adItem.desc = adArray.getJSONObject(i).getString(
					"desc");
			adItem.videoUrl = adArray.getJSONObject(i).getString(
					"video_url");
			adItem.landingUrl = adArray.getJSONObject(i).getString(
					"landing_url");
			adItem.rewardType = adArray.getJSONObject(i).optString(
					"reward_type", "");
			adItem.adProvider = adArray.getJSONObject(i).optString(
					"ad_provider", null);
			adItem.outTracking = adArray.getJSONObject(i).optString(
					"out_tracking", null);
			
			adItem.landingType = adArray.getJSONObject(i).optString(
					"landing_type", null);
			adItem.smallContentUrl = adArray.getJSONObject(i).optString(
					"small_content_url", null);
			adItem.imgUrl = adArray.getJSONObject(i).optString(
					"img_url", null);
			
			// skip_time defaults to 5 and negative values are replaced by 5; for example -1
			// becomes 5, while 0 is kept.
			adItem.skipTime = adArray.getJSONObject(i).optInt(
					"skip_time", 5);
			if (adItem.skipTime < 0)
				adItem.skipTime = 5;
		}
		
		return adItem;
	}
	
	/**
	 * Returns null before parsing has run, and also when parsing threw, since adItem is then never
	 * assigned.
	 */
	public final AdItem getAdItem()
	{
		return this.adItem;
	}
}
