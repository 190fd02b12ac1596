/*
 * Copies the builder's map at construction, so later builder calls don't change it.
 */
package biz.ixdebex.ads;

import java.util.HashMap;

public class AppInfo {
	protected HashMap appInfo;
	
	public AppInfo(AppInfoBuilder builder) {
		appInfo = new HashMap();
		appInfo.putAll(builder.appInfo);
	}
	
	final HashMap getAppInfo() { return appInfo;}
}
