package com.pridavio.starpop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells its owner that the user unlocked the screen. */
public abstract class ScreenUnLockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            onReceived();
        }
    }

    protected abstract void onReceived();
}
