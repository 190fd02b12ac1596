/*
 * Bridges ad display to a Unity object. The constructor stores the request settings and the Unity
 * object's name. createAd and createAdPreparingMode build a fresh AdRepDisplayView on the UI
 * thread, register this class as its listener and request an ad. Display callbacks are forwarded
 * to the Unity object through UnitySendMessage as fixed text or JSON. playAd needs displayView,
 * which exists only after a create call's runnable has run.
 */
package biz.ixdebex.ads;

import android.app.Activity;

import biz.ixdebex.ads.listener.AdRepDisplayManager;

import com.unity3d.player.UnityPlayer;

public class IxdeBexManager implements AdRepDisplayManager.AdDisplayListener{
	private Activity  activity = null;
	private AppInfo appInfo = null;
	/**
	 * Static flag set by the constructor and never cleared in this class.
	 */
	static boolean initialized = false;
	/**
	 * Defaults that the constructor always replaces.
	 */
	private String  affiliateId = "8";
	private String  custId      = "userx";
	private String  adShape     = "video";
	private String  chargeType  = "cpa";
	private String  unityObjectName = null;
	
	AdRepDisplayView displayView;
	public IxdeBexManager(Activity act, String affId, String custId, String adShape, String chargeType, String unityObjectName){
		activity = act;
		this.affiliateId = affId;
		this.custId      = custId;
		this.adShape     = adShape;
		this.chargeType  = chargeType;
		this.unityObjectName = unityObjectName;
		initialized = true;
	}
	/**
	 * Builds a new AppInfo for each request. A null rewardData leaves the reward_data key absent,
	 * and displayView must already be set.
	 */
	public void adRequest(String rewardData){
		AppInfoBuilder infoBuilder = new AppInfoBuilder(affiliateId, custId, adShape, chargeType);
		if(rewardData != null){
			infoBuilder.rewardData(rewardData);
		}
		appInfo = infoBuilder.build();
		
		displayView.setAppInfo(appInfo);
		
		displayView.loadAd();
	}
	public void createAd(final String infoData) {
		// The runnable requests with this call's own reward data, even when a second call comes
		// before it runs.
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				displayView = new AdRepDisplayView(activity);
				displayView.setAdViewListener(IxdeBexManager.this);

				adRequest(infoData);
			}
		});
	}
	public void createAdPreparingMode(final String infoData, final boolean preparingMode) {
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				displayView = new AdRepDisplayView(activity);
				displayView.setAdViewListener(IxdeBexManager.this);
				// When true, the view is put in waiting-for-preparation mode before the request is
				// made.
				if(preparingMode){
					displayView.setWaitPreparingMode();
				}
				adRequest(infoData);
			}
		});
	}
	public void playAd() {
		// Not posted to the UI thread, and displayView is null until a create call's runnable has
		// run.
		displayView.playAd();
	}
	@Override
	public void onClickDownload(boolean bConversion, int affId, int offerID, String adPkgName) {
		// Builds a JSON string. For example, true, 8, 12 and a package name p give {"b_type":true,
		// "aff_id":8, "offer_id":12, "ad_pkg_name":"p"}.
		String msg = String.format("{\"b_type\":%b, \"aff_id\":%d, \"offer_id\":%d, \"ad_pkg_name\":\"%s\"}"
				, bConversion
				, affId
				, offerID
				, adPkgName
				);
		UnityPlayer.UnitySendMessage(unityObjectName, "onClickDownload", msg);
	}
	@Override
	public void onCloseScreen() {
		
	}
	@Override
	public void onFailedToReceiveAd(int reason_code, String message) {
    	// The reason code and message are dropped, and Unity receives fixed text.
    	UnityPlayer.UnitySendMessage(unityObjectName, "onFailedToReceiveAd", "Fail to Receive Ad");
	}
	@Override
	public void onReadyToPlayAd() {
    	UnityPlayer.UnitySendMessage(unityObjectName, "onReadyToPlayAd", "OK");
	}
	@Override
	public void onReceiveAd() {
    	UnityPlayer.UnitySendMessage(unityObjectName, "onReceiveAd", "OK");
	}
	@Override
	public void onShowScreen() {
	}
	@Override
	public void onViewComplete(int affId, int offerID, String adPkgName) {
		String msg = String.format("{\"aff_id\":%d, \"offer_id\":%d, \"ad_pkg_name\":\"%s\"}"
				, affId
				, offerID
				, adPkgName
				);
		UnityPlayer.UnitySendMessage(unityObjectName, "onViewComplete", msg);
	}
}
