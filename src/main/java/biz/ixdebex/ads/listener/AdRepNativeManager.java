/*
 * Same shape as the display-ad manager, for native ads: a public static listener field, plus a
 * soft reference stored once through getListener(listener).
 */
package biz.ixdebex.ads.listener;

import java.lang.ref.SoftReference;

public class AdRepNativeManager {
    private static SoftReference listenerRef;
    public static AdNativeListener listener;

    public interface AdNativeListener {

        public void onFailedToReceiveAd(int errorCode, String error);

        public void onReceiveAd();

        public void onShowScreen();

        public void onCloseScreen();
    }

    public static SoftReference getListener() {
        return listenerRef;
    }

    /**
     * Checks only for a null reference, not a cleared one. Once the garbage collector clears it,
     * get() returns null and no new listener is ever stored.
     */
    public static SoftReference getListener(AdNativeListener listener) {
        if (listenerRef == null) {
            synchronized (AdRepNativeManager.class) {
                if (listenerRef == null) {
                    listenerRef = new SoftReference(listener);
                }
            }
        }
        return listenerRef;
    }
}
