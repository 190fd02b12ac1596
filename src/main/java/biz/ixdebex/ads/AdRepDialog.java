/*
 * Loads one ad and shows its image in a dialog. loadAd runs an AdRequest2 on a copy of the app
 * info map with this dialog as result listener, and onCommandCompleted stores the AdItem and tells
 * the listener whether it arrived. showAd then downloads the item's videoUrl as a bitmap in a
 * background task and scales it to 800 pixels wide in the image view. It needs a loaded ad and a
 * created dialog, since it reads ad and imageView. Tapping the image opens the ad's store page,
 * and cancelling finishes the host Activity.
 */
package biz.ixdebex.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import biz.ixdebex.ads.data.AdItem;
import biz.ixdebex.ads.http.Command;
import biz.ixdebex.ads.listener.AdRepDialogListener;
import biz.ixdebex.ads.track.AdRequest2;
import biz.ixdebex.ads.util.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * 광고를 불러와 이미지로 보여주는 다이얼로그
 */
public class AdRepDialog extends Dialog implements Command.OnCommandResultListener {

	private Context context;
	private AdRepDialogListener listener;

	/* appInfo 필요 파라메터 */
	private String affiliateId;
	private String offerId;
	private String appKey;
	private String trackingId;
	AdItem ad;

	/* 광고 호출 관련 */
	private AppInfo appInfo;
	/**
	 * True only after a result with retCode 0; while true loadAd sends no new request, and every
	 * failure path sets it false so loadAd can try again.
	 */
	private boolean adLoaded = false;
	private AdRequest2 loader;
	private ImageView imageView;

	public AdRepDialog(Context context, AdRepDialogListener listener, String affiliateId, String offerId, String appKey, String trackingId) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.affiliateId = affiliateId;
		this.offerId = offerId;
		this.trackingId = trackingId;
		this.appKey = appKey;

		AppInfoBuilder appInfoBuilder = new AppInfoBuilder(this.affiliateId, this.offerId, this.appKey, this.trackingId);
		appInfo = appInfoBuilder.build();
	}

	public void loadAd() {
		if(!adLoaded) {
			// HashMap.clone gives the request its own shallow copy, so entries added or removed
			// there do not change appInfo's map.
			HashMap map = (HashMap) appInfo.getAppInfo().clone();
			loader = new AdRequest2(context, map);
			loader.setOnCommandResult(this);
			loader.execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageView = new ImageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The MATCH_PARENT values given above are replaced by a fixed 800 by 800 pixel size.
		params.width = 800;
		params.height = 800;
		imageView.setLayoutParams(params);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String pkgname = ad.adPackageName;
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgname)));
				}
				catch (ActivityNotFoundException e) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgname)));
				}
				dismiss();
			}
		});
		setContentView(imageView);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				((Activity) context).finish();
			}
		});

	}

	@Override
	public void onCommandCompleted(Command command) {
		// Failure is reported three ways: a command error passes the command's code and message, a
		// nonzero retCode passes the ad's retCode and retMsg, and a null ad passes the command's
		// code, which here equals ERR_SUCCESS.
		if(command.getErrorCode() == Command.ERR_SUCCESS) {
			ad = ((AdRequest2) command).getAdItem();
			if(ad != null && ad.retCode == 0) {
				adLoaded = true;
				Logger2.log("PromoKit", "****** AdRepDialog.onCommandCompleted() : " + ad.title);
				if(listener != null) listener.onReceiveAd();
			}
			else if(ad != null && ad.retCode != 0) {
				adLoaded= false;
				if(listener != null) listener.onFailedToReceiveAd(ad.retCode, ad.retMsg);
			}
			else {
				adLoaded= false;
				if(listener != null) listener.onFailedToReceiveAd(command.getErrorCode(), command.getErrorMessage());
			}
		}
		else {
			adLoaded= false;
			if(listener != null) listener.onFailedToReceiveAd(command.getErrorCode(), command.getErrorMessage());
		}
	}

	public void showAd() {
		// Nothing is loaded when videoUrl is null; otherwise that address is fetched and decoded
		// as an image.
		if(ad.videoUrl != null) new ImageLoadTask().execute(imageView, ad.videoUrl);
	}

	/**
	 * Static, so it holds no reference to the dialog; the target view and URL arrive as execute
	 * parameters.
	 */
	private static final class ImageLoadTask extends AsyncTask<Object, Void, Object> {
		private ImageView imageView = null;

		/**
		 * Returns null on a malformed URL, an I/O failure, or data BitmapFactory cannot decode.
		 */
		private static Bitmap downloadBitmap(String url) {
			try {
				try (InputStream in = new URL(url).openConnection().getInputStream()) {
					return BitmapFactory.decodeStream(in);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			imageView = (ImageView)params[0];
			String url = (String)params[1];
			System.out.println(url);
			return downloadBitmap(url);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap)result;
			super.onPostExecute(bitmap);
			if (bitmap == null) return;
			Logger2.log("PromoKit", "****** onPostExecute (result.getWidth()) : " + bitmap.getWidth());
			Logger2.log("PromoKit", "****** onPostExecute (result.getHeight()) : " + bitmap.getHeight());
			// Keeps the aspect ratio at 800 pixels wide: a 1200x600 bitmap gives 600 * (800 /
			// 1200) = 400, so it is scaled to 800x400.
			int height = (int)(bitmap.getHeight() * (800.0F / bitmap.getWidth()));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 800, height, true);
			imageView.setImageBitmap(scaled);
		}

	}

}
