/*
 * Acts only on ACTION_BATTERY_CHANGED broadcasts, builds a JSON string and passes it to the
 * subclass's onReceived; a failure while building or delivering it is printed and dropped.
 */
package com.pridavio.starpop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;

/** Hands the battery state to its owner as JSON: level in percent, charging 0 or 1. */
public abstract class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            try {
                JSONObject json = new JSONObject();
                // The raw level is scaled to a percent with integer division, so level 45 of scale
                // 50 gives 90; without a positive scale, the raw level is sent as is.
                json.put("level", scale > 0 ? level * 100 / scale : level);
                json.put("charging", charging ? 1 : 0);
                onReceived(json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void onReceived(String msg);
}
