/*
 * Reports an ad click or playback action and leaves a marker file in the SAD directory on external
 * storage. send and sendWithListener each create a single-use instance and call execute;
 * performRequest builds the click URL from the caller's params, the AdItem and device data. It
 * then runs an HttpRequestCommand inline, passes the outcome to the listener if one is set, and
 * finally creates the marker, whose '|'-separated name ConversionTracker later splits back into
 * fields.
 */
package biz.ixdebex.ads.track;

import android.content.Context;
import android.os.Environment;

import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.http.AsyncCommand;
import biz.ixdebex.ads.http.HttpRequestCommand;
import biz.ixdebex.ads.util.AdInfo;
import biz.ixdebex.ads.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class ClickTracker extends AsyncCommand {
	/**
	 * Receives the request's error code, message and body on whichever thread runs performRequest,
	 * and is called whether or not the request succeeded.
	 */
	public interface ClickListener
	{
		public void onClickNotificationResponse(int errorCode, String errorMsg, String response);
	}
	private Context context;
	private AdItem adItem;
	private HashMap params;
	private String action;
	private int playRate;
	private ClickListener clickListener;
	
	/**
	 * This constructor leaves clickListener null, so no callback is made.
	 */
	private ClickTracker(AdItem adItem, HashMap params, Context context,
			String action, int playRate) {
		this.context = context;
		this.adItem = adItem;
		this.params = params;
		this.action = action;
		this.playRate = playRate;
	}
	
	private ClickTracker(AdItem adItem, HashMap params, Context context,
			String action, int playRate, ClickListener clickListener) {
		this.context = context;
		this.adItem = adItem;
		this.params = params;
		this.action = action;
		this.playRate = playRate;
		this.clickListener = clickListener;
	}
	
	public static void send(AdItem adItem, HashMap params, Context context, String action, int playRate)
	{
		new ClickTracker(adItem, params, context, action, playRate).execute();
	}

	public static void sendWithListener(AdItem adItem, HashMap params, Context context, String action, int playRate, ClickListener clickListener)
	{
		new ClickTracker(adItem, params, context, action, playRate, clickListener).execute();
	}
	
	@Override
	public final void performRequest() {
		// params must hold ad_shape, charge_type and cust_id; a missing cust_id throws a
		// NullPointerException at toString, and a missing shape puts "null" into the path.
		String url = "http://" + AdDeviceInfo.host + ":" + AdDeviceInfo.port
				+ File.separator + params.get("ad_shape")
				+ File.separator + params.get("charge_type")
				+ File.separator + "click" + "?";
		
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		// affiliate_id comes from the AdItem here, not from params as in AdRequest2.
		sb.append("affiliate_id=" + adItem.affiliateId);
		sb.append("&cust_id="
				+ AdInfo.urlEncode(params.get("cust_id").toString()));
		sb.append("&platform=Android");
		sb.append("&app_package_name="
				+ AdDeviceInfo.getPackageName(context));
		sb.append("&sdk_version=1.1.1.0");
		sb.append("&os_version="
				+ AdDeviceInfo.getOsVersion());
		sb.append("&adid="
				+ AdDeviceInfo.getAdId(context)); 
		
		if (!AdDeviceInfo.getAdId(context).equals(AdDeviceInfo.getPrevAdId(context)) && !AdDeviceInfo.getPrevAdId(context).equals(""))
			sb.append("&prev_adid=" + AdDeviceInfo.getPrevAdId(context));
		
		sb.append("&network="
				+ AdDeviceInfo.getNetworkType(context));
		sb.append("&language="
				+ AdDeviceInfo.getLanguage(context));
		sb.append("&manufacturer="
				+ AdDeviceInfo.getManufacturer());
		sb.append("&device_model="
				+ AdDeviceInfo.getModel());
		
		sb.append("&offer_id=" + adItem.offerId);
		// adPackageName, serial and action are appended without URL encoding.
		sb.append("&ad_package_name=" + adItem.adPackageName);
		sb.append("&serial=" + adItem.serial);
		sb.append("&action=" + action);
		sb.append("&play_rate=" + playRate);
		
		HttpRequestCommand request = new HttpRequestCommand();
		request.setUrl(sb.toString());
		request.performRequest();
		// The listener runs before logging and before the marker is created, so the marker may not
		// exist yet when the callback fires.
		if (clickListener != null) {
			clickListener.onClickNotificationResponse(request.getErrorCode(), request.getErrorMessage(), request.getResponseBody());
	    }
		Logger2.debug("IxdeBex", sb.toString());
		Logger2.debug("IxdeBex", request.getResponseBody());

		// marker file later picked up by ConversionTracker
		String fileName = adItem.offerId + "|" + adItem.affiliateId + "|" + AdDeviceInfo.getPackageName(context) + "|" + params.get("cust_id");
		
		File sadDir = null;
		File fileSAD = null;
		try {
			sadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SAD");
			fileSAD = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SAD" + File.separator + fileName);
				
			// The .nomedia file is created only when the directory is first set up.
			if(!sadDir.isDirectory()) {
				sadDir.mkdirs();
				(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SAD" + File.separator + ".nomedia")).createNewFile();
			}
				
			// The marker is created only if it is missing and its canonical parent is SAD itself,
			// so a name whose separators resolve elsewhere creates no file.
			if(!fileSAD.exists() && isDirectChild(sadDir, fileSAD))
				fileSAD.createNewFile();
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first; a file with no parent
	 * yields false.
	 */
	private static boolean isDirectChild(File dir, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}
}
