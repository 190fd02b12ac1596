/*
 * Makes GCM broadcasts start GCMIntentService by returning that class's name to the base receiver.
 */
package com.pridavio.starpop;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getCanonicalName();
    }
}
