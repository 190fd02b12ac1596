/*
 * Sends a conversion report described by a marker file name in the form
 * offer|affiliate|package|cust_id, with an optional reward field, then deletes that marker once
 * the server reports success. send creates a single-use instance and calls execute. The
 * constructor splits the name once, and performRequest reads the resulting fields by position.
 */
package biz.ixdebex.ads.track;

import android.content.Context;
import android.os.Environment;

import biz.ixdebex.ads.dev.AdDeviceInfo;
import biz.ixdebex.ads.http.AsyncCommand;
import biz.ixdebex.ads.http.HttpRequestCommand;
import biz.ixdebex.ads.util.AdInfo;

import java.io.File;
import java.io.IOException;

public final class ConversionTracker extends AsyncCommand {
	private Context context;
	private String packageName;
	private String fileName;
	private String[] parts;
	
	private ConversionTracker(Context context, String packageName, String fileName)
	{
		this.context = context;
		this.packageName = packageName;
		this.fileName = fileName;
		
		// The '|' is escaped because split takes a regex; "12|7|com.app|u1" gives four parts, but
		// split drops trailing empty strings, so "12|7|com.app|" gives three and reading parts[3]
		// then throws.
		parts = fileName.split("\\|");
	}

	public static void send(Context context, String packageName, String fileName)
	{
		new ConversionTracker(context, packageName, fileName).execute();
	}

	@Override
	public final void performRequest() {
		String url = "http://" + AdDeviceInfo.host + ":" + AdDeviceInfo.port + File.separator + "conversion" + "?";
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append("platform=Android");
		// ad_package_name here is the packageName argument, while app_package_name comes from the
		// third field of the file name.
		sb.append("&ad_package_name=" + packageName);
		sb.append("&sdk_version=1.1.1.0");
		sb.append("&os_version=" + AdDeviceInfo.getOsVersion());

		sb.append("&adid=" + AdDeviceInfo.getAdId(context));

		if (!AdDeviceInfo.getAdId(context).equals(AdDeviceInfo.getPrevAdId(context)) && !AdDeviceInfo.getPrevAdId(context).equals(""))
			sb.append("&prev_adid=" + AdDeviceInfo.getPrevAdId(context));

		sb.append("&network=" + AdDeviceInfo.getNetworkType(context));
		sb.append("&language=" + AdDeviceInfo.getLanguage(context));
		sb.append("&manufacturer=" + AdDeviceInfo.getManufacturer());
		sb.append("&device_model=" + AdDeviceInfo.getModel());
		// Only cust_id and reward_data are URL-encoded; the other fields go in exactly as they
		// appear in the file name.
		sb.append("&offer_id=" + parts[0]);
		sb.append("&affiliate_id=" + parts[1]);
		sb.append("&app_package_name=" + parts[2]);
		sb.append("&cust_id=" + AdInfo.urlEncode(parts[3]));

		// an optional fifth field carries reward data
		if (parts.length > 4)
			sb.append("&reward_data=" + AdInfo.urlEncode(parts[4]));
		
		HttpRequestCommand request = new HttpRequestCommand();
		request.setUrl(sb.toString());
		request.performRequest();
		
		// On any other error code the marker stays in place.
		if(request.getErrorCode() == ERR_SUCCESS) { // conversion request success
			File sadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SAD");
			File fileSAD = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SAD" + File.separator + fileName);
			
			try {
				// The canonical-parent check confines deletion to files directly inside SAD; the
				// result of delete is ignored.
				if(fileSAD.exists() && isDirectChild(sadDir, fileSAD))
					fileSAD.delete();
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	private static boolean isDirectChild(File dir, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}
}
