/*
 * Supplies the values an ad request needs about the app and device: the server host and port, the
 * UI language, the OS release, the manufacturer and model, the stored ad ids and the current
 * network type. Every method is static. The only shared state is host and port, which the two
 * switch methods overwrite for every later reader in the process.
 */
package biz.ixdebex.ads.dev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import biz.ixdebex.ads.util.AdInfo;

final public class AdDeviceInfo {

    /**
     * Mutable and shared process-wide; useStagingHost and useLocalTestHost replace it in place, so
     * the value a reader sees depends on which switch ran last.
     */
    public static String host = "adserver.example";
    public static String port = "80";

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Changes host only and leaves port as it is, so after useLocalTestHost the port stays "8989".
     */
    public static void useStagingHost() {
        host = "staging.example";
    }

    /**
     * The ADID preference is read through AdInfo.readPreference, with an empty string passed as
     * the fallback argument.
     */
    public static String getAdId(Context context) {
        return AdInfo.readPreference(context, "ADID", "");
    }

    public static void useLocalTestHost() {
        host = "00.00.00.00";
        port = "8989";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPrevAdId(Context context) {
        return AdInfo.readPreference(context, "PREV_ADID", "");
    }

    /**
     * Spaces become underscores, so "A B" comes back as "A_B"; getModel does the same.
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER.replace(" ", "_");
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getModel() {
        return Build.MODEL.replace(" ", "_");
    }

    /**
     * Mobile is tested before Wi-Fi, so a device with both connected or connecting reports "LTE"
     * or "3G". "WIFI" is returned only when mobile is neither, and "-" when both are down or
     * absent.
     */
    static public String getNetworkType(Context context) {
        // Obtain the connectivity manager
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Get the network info
            NetworkInfo mobile = connectivity
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connectivity
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Check for the connection
            NetworkInfo.State state3G = NetworkInfo.State.UNKNOWN;
            NetworkInfo.State stateWifi = NetworkInfo.State.UNKNOWN;
            // A network type the manager does not report keeps the UNKNOWN state, which matches
            // neither branch below.
            if (mobile != null)
                state3G = mobile.getState();
            if (wifi != null)
                stateWifi = wifi.getState();

            if (state3G == NetworkInfo.State.CONNECTED
                    || state3G == NetworkInfo.State.CONNECTING) {
                // Any mobile subtype name other than exactly "LTE" is reported as "3G".
                if (mobile.getSubtypeName().equals("LTE")) {
                    return "LTE";
                } else {
                    return "3G";
                }
            } else if (stateWifi == NetworkInfo.State.CONNECTED
                    || stateWifi == NetworkInfo.State.CONNECTING) {
                return "WIFI";
            }
            return "-";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "permission";
        }

    }
}
