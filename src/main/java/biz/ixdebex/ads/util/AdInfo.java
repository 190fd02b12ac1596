/*
 * Reads the Google Play advertising id and hosts small Android helpers used across the ads
 * package. getAdInfo binds to the Play services identifier service, waits on AdIdConnection's
 * one-slot queue for the binder, then makes raw binder calls through AdIdServiceProxy. It must run
 * off the main thread, and any failure or blank id yields a fallback AdInfo whose id is null.
 * fetchAdIdAsync runs that lookup on an AdIdFetchThread, which stores changed ids through
 * savePreference. The other helpers cover preferences, dp sizing, asset bitmaps, transparent
 * views, URL encoding and listing a storage folder.
 */
package biz.ixdebex.ads.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;

public class AdInfo {

	/**
	 * Binder proxy for the Google Play advertising id service.
	 */
	static final class AdIdServiceProxy implements IInterface {
		private IBinder remote;

		public AdIdServiceProxy(IBinder binder) {
			this.remote = binder;
		}

		public final String getAdId() throws RemoteException {
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();

			try {
				// The service checks this descriptor token; transaction code 1 replies with the id
				// string.
				_data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				remote.transact(1, _data, _reply, 0);
				// Rethrows any exception the remote side wrote into the reply before the string is
				// read.
				_reply.readException();
				return _reply.readString();
			} finally {
				// Both parcels go back to the pool in finally, even when transact throws.
				_reply.recycle();
				_data.recycle();
			}
		}

		public final boolean isLimitAdTrackingEnabled(boolean z) throws RemoteException {
			Parcel _data = Parcel.obtain();
			Parcel _reply = Parcel.obtain();
			try {
				_data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				_data.writeInt(1);
				remote.transact(2, _data, _reply, 0);
				_reply.readException();
				// Transaction code 2 answers the limit-ad-tracking flag; any nonzero int reads as
				// true.
				return _reply.readInt() != 0;
			} finally {
				_reply.recycle();
				_data.recycle();
			}
		}

		public final IBinder asBinder() {
			return remote;
		}
	}

	/**
	 * Hands over the binder of the connected service; it can be taken only once.
	 */
	static final class AdIdConnection implements ServiceConnection {
		/**
		 * Capacity one, so it holds at most the single binder from onServiceConnected.
		 */
		private final LinkedBlockingQueue binderQueue;
		private boolean bound;

		private AdIdConnection() {
			bound = false;
			binderQueue = new LinkedBlockingQueue(1);
		}

		public final IBinder takeBinder() throws InterruptedException {
			// A second call throws; the first blocks in take until the binder arrives.
			if (bound) throw new IllegalStateException();
			bound = true;
			return (IBinder) binderQueue.take();
		}

		public final void onServiceConnected(ComponentName name, IBinder service) {
			try {
				binderQueue.put(service);
			} catch (InterruptedException ignored) {
			}
		}

		public final void onServiceDisconnected(ComponentName name) {
		}
	}

	/**
	 * Null when the result came from getFallbackInfo.
	 */
	private final String adId;

	private AdInfo(String adId, boolean isLat, String androidId) {
		this.adId = adId;
	}

	public static int getIconSize(Context context, float sizeDp) {

		// A null context gives 0 instead of throwing.
		if (context == null) {
			return 0;
		}

		// find the ratio between our display and a mdpi display
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: 30 dp at density 1.5 gives 45 pixels.
		return (int) (sizeDp * metrics.density);
	}

	// reads an image in the assets
	public static Bitmap loadAssetBitmap(Context context, String assetfile) {
		// Throws if context is null; only IOException from opening or reading the asset returns
		// null.
		AssetManager manager = context.getAssets();
		Bitmap bm = null;
		try {
			try (InputStream in = manager.open(assetfile)) {
				bm = BitmapFactory.decodeStream(in);
			}
		} catch (IOException e) {
			return null;
		}
		return bm;
	}

	public static ImageButton createImageButton(Context context, Bitmap bitmap, ViewGroup.LayoutParams lparam) {

		ImageButton button = new ImageButton(context);
		button.setLayoutParams(lparam);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageBitmap(bitmap);
		return button;
	}

	public static RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	public static RelativeLayout createLayout(Context context, ViewGroup.LayoutParams lparam) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(lparam);
		layout.setBackgroundColor(Color.TRANSPARENT);
		return layout;
	}

	public static AdInfo getAdInfo(Context context) {

		// takeBinder blocks until the service connects, which must not happen on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}

		try {
			PackageManager pm = context.getPackageManager();
			// Throws NameNotFoundException when the Play Store package is absent; the outer catch
			// then returns the fallback.
			pm.getPackageInfo("com.android.vending", 0);

			AdIdConnection connection = new AdIdConnection();
			Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
			intent.setPackage("com.google.android.gms");
			// A false result means the service could not be found or bound, so control reaches the
			// fallback below.
			if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				try {
					AdIdServiceProxy serviceProxy = new AdIdServiceProxy(connection.takeBinder());
					AdInfo info = new AdInfo(serviceProxy.getAdId(), serviceProxy.isLimitAdTrackingEnabled(true), null);
					// A blank id such as "  " trims to length 0 and is treated like no id.
					if (info.getId() == null || info.getId().trim().length() == 0) {
						return getFallbackInfo(context);
					}
					return info;
				} catch (Exception exception) {
					exception.printStackTrace();
					return getFallbackInfo(context);
				} finally {
					// Runs after the return value is computed, on success, blank id and exception
					// alike.
					context.unbindService(connection);
				}
			}

			System.out.println("[Bannerly] Google Play connection failed.");
			return getFallbackInfo(context);
		} catch (Exception e) {
			e.printStackTrace();
			return getFallbackInfo(context);
		}
	}

	public static String readPreference(Context context, String name, String defaultValue) {
		// Same private preferences file as savePreference, so values written there are read here.
		SharedPreferences settings = context.getSharedPreferences("IxdeBex_Ads", Context.MODE_PRIVATE);
		return settings.getString(name, defaultValue);
	}

	public static String urlEncode(final String text) {
		String encodedText = "";
		try {
			// Spaces become "+" and reserved characters are percent-escaped, e.g. "a b&c" gives
			// "a+b%26c"; on failure the result stays "".
			encodedText = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedText;
	}

	public static void fetchAdIdAsync(Context context) {

		AdIdFetchThread thread = new AdIdFetchThread(context);
		thread.start();
	}

	public static void savePreference(Context context, String name, String value) {
		SharedPreferences settings = context.getSharedPreferences("IxdeBex_Ads", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		// commit writes synchronously, so the PREV_ADID and ADID saves in AdIdFetchThread land in
		// that order.
		editor.commit();
	}

	public static String[] listSadFiles() {
		try {
			// Folder named SAD directly under the external storage root.
			String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SAD";
			File rootDir = new File(folder);
	
			FilenameFilter filter = new NoMediaFilter();

			// listFiles returns null if the folder is missing or unreadable; files.length then
			// throws and the catch returns null.
			File[] files = rootDir.listFiles(filter);
			String[] filenames = new String[files.length];

			for (int i = 0; i < files.length; ++i) {
				// Only bare names are kept, in whatever order listFiles gave.
				filenames[i] = files[i].getName();
			}
			return filenames;
		} catch (Exception e) {
			return null;
		}
	}

	// result used when no advertising id could be read
	private static AdInfo getFallbackInfo(Context context) {
		// The returned object's getId is null, so AdIdFetchThread stores nothing for this result.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new AdInfo(null, false, androidId);
	}

	public String getId() {
		return adId;
	}
}
