package biz.ixdebex.ads.util;

import android.content.Context;
import android.text.TextUtils;

import biz.ixdebex.ads.dev.AdDeviceInfo;

/**
 * small helper class to enable threading
 * 
 */
final class AdIdFetchThread extends Thread {

	private Context context = null;

	public AdIdFetchThread(Context context) {
		this.context = context;
	}

	/**
	 * Stores the id only when one was fetched and it changed. A non-empty old id is first kept
	 * under PREV_ADID. Exceptions are printed, never rethrown.
	 */
	public final void run() {
		try {
			AdInfo adInfo = AdInfo.getAdInfo(this.context);
			Logger2.debug("Bannerly", "######################## adInfo.getId(): " + adInfo.getId());
			Logger2.debug("Bannerly", "######################## AdDeviceInfo.getAdId(context): " + AdDeviceInfo.getAdId(this.context));
			// TextUtils.equals treats two nulls as equal.
			if (adInfo.getId() != null && !TextUtils.equals(AdDeviceInfo.getAdId(this.context), adInfo.getId())) {
				if (!AdDeviceInfo.getAdId(this.context).equals("")) {
					// set previous ID
					AdInfo.savePreference(this.context, "PREV_ADID", AdDeviceInfo.getAdId(this.context));
				}
				// set new AdID
				AdInfo.savePreference(this.context, "ADID", adInfo.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
