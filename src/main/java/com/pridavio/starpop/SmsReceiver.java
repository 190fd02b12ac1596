/*
 * Passes only broadcasts whose action is SMS_RECEIVED on to the subclass's onReceived, without
 * reading anything else from the intent.
 */
package com.pridavio.starpop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells its owner that an SMS arrived. */
public abstract class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            onReceived();
        }
    }

    protected abstract void onReceived();
}
