/*
 * Shares text, an image or a video from the main activity through the Android share chooser, each
 * driven by a JSON string. When a package filter is given, getTargetIntents turns every matching
 * share target into its own ACTION_SEND intent pinned to that package. The first of these becomes
 * the chooser's target and the rest are offered as initial choices. ShareImage first copies the
 * image into the external cache through createExternalFile, whose fileInDir check keeps the copy
 * inside that directory, and then shares it by URI. Every share method prints and swallows
 * exceptions, so bad JSON or a missing file just means no chooser appears.
 */
package com.pridavio.starpop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zenvedex.tridbrowser.TriDContentsView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SendKakaoLink {
    /**
     * Presence is judged by whether getPackageInfo finds the package; NameNotFoundException is
     * taken to mean it is not installed.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static List<Intent> getTargetIntents(Intent intent, String szPackageTxt, BuddyPopMainActivity buddyPopMainActivity) {
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        // Only the intent's action and MIME type matter for this lookup, so extras added later do
        // not change which apps are found.
        final List<ResolveInfo> resInfos = buddyPopMainActivity.getPackageManager().queryIntentActivities(intent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                if (TriDContentsView.enableLog) Log.d("ShareImage", String.format("package=%s, name=%s", resInfo.activityInfo.packageName, resInfo.activityInfo.name));
                // A fresh intent is built for each match and carries only the MIME type and the
                // package, so callers must add extras afterwards.
                final Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
                targetShareIntent.setType(intent.getType());

                // Package and activity names are lowercased before the substring test, while the
                // filter is used as given, so the filter is matched in lowercase.
                if (resInfo.activityInfo.packageName.toLowerCase().contains(szPackageTxt) || resInfo.activityInfo.name.toLowerCase().contains(szPackageTxt)) {
                    targetShareIntent.setPackage(resInfo.activityInfo.packageName);
                    targetShareIntents.add(targetShareIntent);
                }
            }
        }

        return targetShareIntents;
    }

    public static void ShareText(String szjson, BuddyPopMainActivity buddyPopMainActivity) {
        try {
            JSONObject jsonObject = new JSONObject(szjson);

            String szBody = jsonObject.getString("body");
            // With the empty-string default, a missing package key takes the plain chooser branch
            // below.
            String szPackageTxt = jsonObject.optString("package","");

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            if (szPackageTxt != null && szPackageTxt.length() > 0) {
                List<Intent> targetShareIntents = getTargetIntents(shareIntent, szPackageTxt, buddyPopMainActivity);
                // When no app matches, the generic intent is used alone, so the chooser still
                // opens and lists every text target.
                if (targetShareIntents.isEmpty()) targetShareIntents.add(shareIntent);

                for (int i = 0; i < targetShareIntents.size(); i++) {
                    Intent intent = targetShareIntents.get(i);

                    intent.putExtra(Intent.EXTRA_TEXT, szBody);
                }
                // The first intent becomes the chooser target and is removed from the list so it
                // is not offered twice; with three matches, one is the target and two go into
                // EXTRA_INITIAL_INTENTS.
                final Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));

                buddyPopMainActivity.startActivity(chooserIntent);

            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, szBody);
                buddyPopMainActivity.startActivity(Intent.createChooser(shareIntent, "Share"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ShareImage(String szjson, BuddyPopMainActivity buddyPopMainActivity) {
        try {
            JSONObject jsonObject = new JSONObject(szjson);

            String szThumbnail = jsonObject.getString("thumbnail");
            String szfileName = jsonObject.getString("fileName");
            String szPackageTxt = jsonObject.optString("package","");

            // This returns null when the thumbnail path does not exist; new File(null) below then
            // throws, and the catch ends the share with no chooser.
            String szFacePath = createExternalFile(buddyPopMainActivity, szfileName, szThumbnail);
            if (TriDContentsView.enableLog) Log.d("log", "createExternalFile - final." + szFacePath);

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");//MIME 지정

            Uri photoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d("log", "FileProvider.getUriForFile ");
                photoUri = FileProvider.getUriForFile(buddyPopMainActivity, "com.pridavio.starpop.provider", new File(szFacePath));
            } else {
                photoUri = Uri.fromFile(new File(szFacePath));
            }


            if (szPackageTxt != null && szPackageTxt.length() > 0) {
                List<Intent> targetShareIntents = getTargetIntents(shareIntent, szPackageTxt, buddyPopMainActivity);
                if (targetShareIntents.isEmpty()) targetShareIntents.add(shareIntent);

                for (int i = 0; i < targetShareIntents.size(); i++) {
                    Intent intent = targetShareIntents.get(i);

                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                }
                final Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));

                buddyPopMainActivity.startActivity(chooserIntent);

            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                buddyPopMainActivity.startActivity(Intent.createChooser(shareIntent, "Share"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ShareVideo(String szjson, BuddyPopMainActivity buddyPopMainActivity) {
        try {
            JSONObject jsonObject = new JSONObject(szjson);

            String szUri = jsonObject.getString("uri");
            // optString without a default gives an empty string for a missing key, so the message
            // and title may be empty; the uri is required and goes through Uri.parse unchanged.
            String szMessage = jsonObject.optString("message" );
            String szTitle = jsonObject.optString("title" );

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");//MIME 지정

            Uri photoUri = Uri.parse(szUri);

            shareIntent.putExtra(Intent.EXTRA_TEXT, szMessage);
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

            buddyPopMainActivity.startActivity(Intent.createChooser(shareIntent, szTitle));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies an existing file into the internal cache directory under the given name, overwriting
     * any earlier copy because FileOutputStream truncates; a missing source does nothing and
     * raises no error.
     */
    public static void createCachedFile(Context context, String szfileName, String szFilePath) throws IOException {
        File file = new File(szFilePath);
        if(file.exists()) {
            File dest = fileInDir(context.getCacheDir(), szfileName);
            if(!dest.exists()) {
                dest.createNewFile();
            }

            try (InputStream is = new FileInputStream(file);
                 OutputStream os = new FileOutputStream(dest)) {
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at end of file;
                // try-with-resources closes both streams even if a write fails.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }
        }
    }

    /**
     * Performs the same copy as createCachedFile but into the external cache directory, returning
     * the copy's absolute path, or null when the source is missing.
     */
    public static String createExternalFile(Context context, String szfileName, String szFilePath) throws IOException {
        File file = new File(szFilePath);
        if(file.exists()) {
            File dest = fileInDir(context.getExternalCacheDir(), szfileName);
            if (TriDContentsView.enableLog) Log.d("log", "createExternalFile - dest." + szfileName + "," + context.getExternalCacheDir() + File.separator + szfileName);
            if(!dest.exists()) {
                dest.createNewFile();
            }

            try (InputStream is = new FileInputStream(file);
                 OutputStream os = new FileOutputStream(dest)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }
            return dest.getAbsolutePath();
        } else {
            Log.e("log", "createExternalFile - no source." + szFilePath);
            return null;
        }
    }

    /**
     * Builds dir/szfileName and rejects it unless its canonical path lies inside dir's canonical
     * path; for example, with dir /data/cache a name of ../x resolves to /data/x and throws
     * IOException.
     */
    private static File fileInDir(File dir, String szfileName) throws IOException {
        File base = new File(String.valueOf(dir));
        File dest = new File(dir + File.separator + szfileName);
        // The appended separator stops a sibling such as /data/cache2 from passing the prefix
        // test.
        if (!dest.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + szfileName);
        }
        return dest;
    }
}
