package com.unity3d.player;

import android.util.Log;

/**
 * Plain stand-in for Unity's player (the host engine, not rebuilt): a message meant for a Unity
 * game object is only logged.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
