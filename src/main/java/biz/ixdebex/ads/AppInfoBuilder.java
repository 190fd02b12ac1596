/*
 * Collects ad request settings as string keys in an untyped map. Each setter stores one key and
 * returns the builder for chaining, and build copies the map into an AppInfo.
 */
package biz.ixdebex.ads;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

public class AppInfoBuilder {
	protected HashMap appInfo = new HashMap();

	public AppInfoBuilder(String aid, String cust, String type, String charge){
		affiliateId(aid);
		custId(cust);
		adShape(type);
		chargeType(charge);
	}
	/**
	 * Reads four layout attributes under a namespace made from the Android resource schema prefix
	 * plus the app's package name. A missing attribute yields null, and that null is stored.
	 */
	public AppInfoBuilder(Context ctx, AttributeSet attrs){
		String protocol = "http://schemas.android.com/apk/res/";
		String pkg = ctx.getPackageName();
		String ns = protocol+pkg;
		affiliateId(attrs.getAttributeValue(ns, "affiliateId"));
		custId(attrs.getAttributeValue(ns, "custId"));
		adShape(attrs.getAttributeValue(ns, "adShape"));
		chargeType(attrs.getAttributeValue(ns, "chargeType"));
	}
	/**
	 * Setting a key again overwrites its earlier value.
	 */
	public AppInfoBuilder adShape(String val)      { appInfo.put("ad_shape", val); return this;}
	public AppInfoBuilder descriptionId(int val)   { appInfo.put("description_id", val); return this;}
	public AppInfoBuilder layoutId(int val)        { appInfo.put("layout_id", val); return this;}
	public AppInfoBuilder titleId(int val)         { appInfo.put("title_id", val); return this;}
	public AppInfoBuilder videoId(int val)         { appInfo.put("video_id", val); return this;}
	public AppInfoBuilder position(int val)        { appInfo.put("position", val); return this;}
	public AppInfoBuilder affiliateId(String val)  { appInfo.put("affiliate_id", val); return this;}
	public AppInfoBuilder custId(String val)       { appInfo.put("cust_id", val); return this;}
	public AppInfoBuilder chargeType(String val)   { appInfo.put("charge_type", val); return this;}
	public AppInfoBuilder rewardData(String val)   { appInfo.put("reward_data", val); return this;}
	public AppInfo        build()                  { return new AppInfo(this);}
}
