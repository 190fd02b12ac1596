/*
 * Holds one preroll listener in a public static field that callers assign and read directly. Its
 * callbacks cover loading, showing, closing, download clicks, skips and completed views, and the
 * affiliate id, offer id and package name identify the ad.
 */
package biz.ixdebex.ads.listener;

public class AdRepNativePrerollManager {
    public static AdRepNativePrerollListener listener;

    public interface AdRepNativePrerollListener {

        public void onFailedToReceiveAd(int errorCode, String error);

        public void onReceiveAd();

        public void onShowScreen();

        public void onCloseScreen();

        public void onClickDownload(boolean startDownload, int affiliateId, int offerId, String adPackageName);

        public void onSkip();

        public void onViewComplete(int affiliateId, int offerId, String adPackageName);

        public void onReadyToPlayAd();
    }

}
