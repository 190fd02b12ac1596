/*
 * Keeps callbacks for a displayed ad in two separate static places: a public listener field that
 * callers assign directly, and a soft reference set through getListener(listener). The two are not
 * linked, so setting one does not change the other.
 */
package biz.ixdebex.ads.listener;

import java.lang.ref.SoftReference;

public class AdRepDisplayManager {

    /**
     * A soft reference, so the garbage collector may clear it under memory pressure when nothing
     * else holds the listener.
     */
    private static SoftReference listenerRef;
    public static AdDisplayListener listener;
    public interface AdDisplayListener {

        public void onFailedToReceiveAd(int errorCode, String error);

        public void onReceiveAd();

        public void onClickDownload(boolean startDownload, int affiliateId, int offerId, String adPackageName);

        public void onShowScreen();

        public void onCloseScreen();

        public void onViewComplete(int affiliateId, int offerId, String adPackageName);

        public void onReadyToPlayAd();
    }

    /**
     * Returns null before the first registration, and the reference's get() may return null once
     * it is cleared; callers must check both.
     */
    public static SoftReference getListener() {
        return listenerRef;
    }

    /**
     * Only the first call stores its listener. Later calls ignore the argument and return the
     * existing reference, until the garbage collector has cleared it.
     */
    public static SoftReference getListener(AdDisplayListener listener) {
        // The outer test skips the lock once a live listener is stored. The inner test repeats it
        // under the class lock, so two racing threads do not both replace the reference.
        if (listenerRef == null || listenerRef.get() == null) {
            synchronized (AdRepDisplayManager.class) {
                if (listenerRef == null || listenerRef.get() == null) {
                    listenerRef = new SoftReference(listener);
                }
            }
        }
        return listenerRef;
    }
}
