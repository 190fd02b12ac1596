/*
 * Callback pair that tells the caller whether an ad arrived or failed, with a code and message.
 */
package biz.ixdebex.ads.listener;

public interface AdRepDialogListener {
    public void onFailedToReceiveAd(int errorCode, String error);
    public void onReceiveAd();
}
