/*
 * Reports that an ad was shown. send creates a single-use instance and calls execute, and
 * performRequest builds a host:port/shape/charge_type/impress URL from params, the AdItem and
 * device data. It then runs the request inline, and neither the response nor the error code is
 * examined.
 */
package biz.ixdebex.ads.track;

import android.content.Context;

import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.http.AsyncCommand;
import biz.ixdebex.ads.http.HttpRequestCommand;
import biz.ixdebex.ads.util.AdInfo;

import java.io.File;
import java.util.HashMap;

public final class ImpressionTracker extends AsyncCommand {
	private Context context;
	private AdItem adItem;
	private HashMap params;
	
	private ImpressionTracker(AdItem adItem, HashMap params, Context context) {
		this.context = context;
		this.adItem = adItem;
		this.params = params;
	}
	
	public static void send(AdItem adItem, HashMap params, Context context)
	{
		new ImpressionTracker(adItem, params, context).execute();
	}

	@Override
	public final void performRequest() {
		// params must hold ad_shape, charge_type and cust_id; without cust_id, toString throws a
		// NullPointerException.
		String url = "http://" + AdDeviceInfo.host + ":" + AdDeviceInfo.port
				+ File.separator + params.get("ad_shape")
				+ File.separator + params.get("charge_type")
				+ File.separator + "impress" + "?";
		
		StringBuilder sb = new StringBuilder();
		sb.append(url);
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
		
		// As in the other trackers, prev_adid is added only when it is non-empty and differs from
		// the current adid.
		if (!AdDeviceInfo.getAdId(context).equals(
				AdDeviceInfo.getPrevAdId(context)) && !AdDeviceInfo.getPrevAdId(context).equals(""))
			sb.append("&prev_adid="
					+ AdDeviceInfo.getPrevAdId(context));
		
		sb.append("&network="
				+ AdDeviceInfo.getNetworkType(context));
		sb.append("&language="
				+ AdDeviceInfo.getLanguage(context));
		sb.append("&manufacturer="
				+ AdDeviceInfo.getManufacturer());
		sb.append("&device_model="
				+ AdDeviceInfo.getModel());
		
		sb.append("&offer_id=" + adItem.offerId);
		sb.append("&ad_package_name="
				+ adItem.adPackageName);
		sb.append("&serial=" + adItem.serial);
		
		// The outcome is discarded; unlike ClickTracker, there is no listener and no marker file.
		HttpRequestCommand request = new HttpRequestCommand();
		request.setUrl(sb.toString());
		request.performRequest();
	}
}
