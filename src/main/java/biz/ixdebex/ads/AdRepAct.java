/*
 * Reports conversions: the constructor starts an asynchronous ad id fetch, completed sends each
 * matching entry from AdInfo.listSadFiles to ConversionTracker, and setDevMode switches to the
 * staging host.
 */
package biz.ixdebex.ads;

import android.content.Context;

import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.track.ConversionTracker;
import biz.ixdebex.ads.util.AdInfo;

public class AdRepAct {
	private Context context;
	private String[] ads;
	
	public AdRepAct(Context context) {
		this.context = context;

		AdInfo.fetchAdIdAsync(context);
	}
	
	public void completed(String adKey) {
		ads = AdInfo.listSadFiles();
		if(ads == null || ads.length <= 0) {
			return;
		}
		
		for (int i = 0; i < ads.length; i++) {
			// Only the text before the first "|" is compared, so entry "k1|abc" matches adKey "k1"
			// and the whole entry is sent.
			String fileAdKey = ads[i].split("\\|")[0];
			if(adKey.equals(fileAdKey)) {
				ConversionTracker.send(context, context.getPackageName(), ads[i]);
			}
		}
	}
	
	public void setDevMode() {
		AdDeviceInfo.useStagingHost();
	}

}
