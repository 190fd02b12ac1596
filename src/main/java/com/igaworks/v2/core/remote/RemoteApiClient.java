/*
 * Sends the remote requests: fetching the app configuration, asking for a deferred deeplink and
 * submitting a GDPR erasure request. Each request method hands a Runnable to CoreManager's
 * executor, which builds a JSON body and an ApiRequest and passes them to a RequestSender. The
 * sender's listener routes the outcome back: config text goes to a ConfigCallback, deeplink text
 * goes to CoreManager, and GDPR results become LocalStorage flags. The app key and context are
 * read from CoreManager inside the Runnable, so they must be set before that work runs.
 */
package com.igaworks.v2.core.remote;

import android.content.Context;
import android.util.Log;

import com.igaworks.v2.core.CoreManager;
import com.igaworks.v2.core.Endpoints;
import com.igaworks.v2.core.LocalStorage;
import com.igaworks.v2.core.logging.AdBrixLog;
import com.igaworks.v2.core.utils.common.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteApiClient extends LocalStorage implements RemoteApi{
    @Override
    public void requestAppConfig(ConfigCallback callback) {
        // The work is queued on CoreManager's executor, so this method returns at once and the
        // callback fires later from the sender's listener.
        CoreManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// If even this first log call throws, the Runnable returns before any request is
				// built, so no config is fetched and the callback is never called.
				try {
					Log.d("Adbrix_QA", "Trying to get application settings..");
                    AdBrixLog.logMessage(CoreManager.getInstance().getContext(), "Adbrix_QA", "requestAppConfig API called!", Log.VERBOSE, true);
				} catch (Exception e) {
					return;
				}
				try {
					RequestSender s = new RequestSender(
							new RequestSender.ResponseListener() {
								@Override
								public void onSuccess(String message) {

                                    AdBrixLog.logMessage(CoreManager.getInstance().getContext(), "Adbrix_QA", "App-Config : connectSuccess ! : " + message, Log.VERBOSE, true);
                                    // The raw response body goes to the callback unparsed. Only
                                    // success reaches it, so a caller waiting on the callback
                                    // hears nothing after a failure.
                                    callback.onConfigReceived(message);
								}

								@Override
								public void onFailure() {
                                    AdBrixLog.logMessage(CoreManager.getInstance().getContext(), "Adbrix_QA", "AppSyncConfig Failed : Can not get S3 config.json file....  " , Log.VERBOSE, true);
								}
							});

					// The body stays empty; the app key travels in the URL, substituted into
					// Endpoints.APP_CONFIG_URL_FORMAT.
					JSONObject requestJSON = new JSONObject();

                    // This request passes 0 as its second argument, while the deeplink and GDPR
                    // requests below pass 1.
                    ApiRequest request = new ApiRequest(
                            CoreManager.getInstance().getContext(),
                            0,
                            String.format(Endpoints.APP_CONFIG_URL_FORMAT, CoreManager.appKey),
                            requestJSON, 60000, false);

					// All three requests in this class use the same sender settings: retry delay
					// 15000 and at most 3 retries.
					s.setRetryDelay(15000).setMaxRetryCount(3).send(request);

				} catch (Exception e) {
					try {
                        Log.e("Adbrix_QA", "API Error: " + e.getMessage());
					} catch (Exception ignored) {
					}
				}
			}
		});
    }

    @Override
    public void scanApplications(Context context, JSONArray bundles, RemoteApiClient.ScanCallback callback) {
        // Only logs that the scan is deprecated; the bundles are never read and the callback is
        // never invoked.
        AdBrixLog.logMessage(CoreManager.getInstance().getContext(), "Adbrix_QA", "AbxApplicationScan: Deprecated!!! ", Log.INFO, true);
    }

    @Override
    public void requestDeferredDeeplink(Context context) {
        // Without a network connection, or with a null app key, nothing is sent and
        // onDeferredDeeplinkReceived is not called, so CoreManager gets no result at all.
        if (CommonUtils.isNetworkConnected(context)) {
            if (CoreManager.appKey != null) {
                CoreManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            RequestSender requestSender = new RequestSender(new RequestSender.ResponseListener() {
                                @Override
                                public void onSuccess(String message) {
                                    Log.i("Adbrix_QA", "API getDeferredDeeplink connectSuccess !! "  + message);
                                    // The field is stored before the notification, so code
                                    // reacting to onDeferredDeeplinkReceived can already read
                                    // deferredDeeplink.
                                    CoreManager.getInstance().deferredDeeplink = message;
                                    CoreManager.getInstance().onDeferredDeeplinkReceived(message);
                                }

                                @Override
                                public void onFailure() {
                                    Log.w("Adbrix_QA", "API getDeferredDeeplink connectFail !! ");
                                    // Failure is reported as the four-character string "null", not
                                    // a null reference, so a receiver has to compare against that
                                    // text.
                                    CoreManager.getInstance().onDeferredDeeplinkReceived("null");
                                }
                            });

                            JSONObject requestJSON = new JSONObject();

                            requestJSON.put("platform", "and");
                            // The advertising id identifies the device in the body, and the app
                            // key is appended to the URL path after a slash.
                            requestJSON.put("device_id", CoreManager.getInstance().deviceIdentity.getAdvertisingId());

                            ApiRequest request = new ApiRequest(
                                    CoreManager.getInstance().getContext(),
                                    1,
                                    Endpoints.DEFERRED_DEEPLINK_URL + "/" + CoreManager.appKey,
                                    requestJSON, 60000, false);

                            requestSender.setRetryDelay(15000).setMaxRetryCount(3).send(request);
                        } catch (Exception e) {
                            // If writing the error to Logcat throws, the fallback reports through
                            // AdBrixLog instead.
                            try {
                                Log.e("Adbrix_QA", "API Error: " + e.getMessage());
                            } catch (Exception logException) {
                                AdBrixLog.logMessage(CoreManager.getInstance().getContext(), "Adbrix_QA", "Deferred Deeplink Request Error: " + logException.getMessage(), Log.WARN, true);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void requestGdprForget(Context context, boolean isServerSync) {
        // Like the deeplink request, nothing happens without a network connection: no request is
        // sent and no flag in LocalStorage changes.
        if (CommonUtils.isNetworkConnected(context)) {
            CoreManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestSender requestSender = new RequestSender(new RequestSender.ResponseListener() {
                            @Override
                            public void onSuccess(String message) {
                                // On success, both the forget-me flag and the server-sync flag are
                                // stored as 1L.
                                LocalStorage.getInstance(context, null).put("GdprForgetMe", 1L);
                                LocalStorage.getInstance(context, null).put("GdprForgetMe", 1L);
                                LocalStorage.getInstance(context, null).put("GdprForgetMeSererSync", 1L);
                            }

                            @Override
                            public void onFailure() {
                                // On failure, only the server-sync flag is set to 0L; the
                                // forget-me flag keeps whatever value it had.
                                LocalStorage.getInstance(context, null).put("GdprForgetMeSererSync", 0L);

                            }
                        });

                        JSONObject requestJSON = new JSONObject();

                        // The pattern writes a literal 'Z' rather than a real offset, which is why
                        // the zone is pinned to GMT+0 on the next line. Without that, a device at
                        // UTC+9 would write its local 09:30 as "09:30:00.000Z" instead of the
                        // correct "00:30:00.000Z".
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                        String currentDate = simpleDateFormat.format(new Date());
                        // A new random UUID is generated on every call, so two calls submit two
                        // distinct erasure requests.
                        requestJSON.put("subject_request_id", UUID.randomUUID().toString());
                        requestJSON.put("subject_request_type", "erasure");
                        requestJSON.put("submitted_time", currentDate);

                        JSONArray identities = new JSONArray();

                        JSONObject identity = new JSONObject();

                        // The array holds a single identity, the advertising id sent in raw form.
                        identity.put("identity_type", "android_advertising_id");
                        identity.put("identity_value", CommonUtils.checkNull((Object) CoreManager.getInstance().deviceIdentity.getAdvertisingId()));
                        identity.put("identity_format", "raw");

                        identities.put(identity);

                        requestJSON.put("api_version", "1.0");
                        // status_callback_urls is sent as an empty string, not as an array.
                        requestJSON.put("status_callback_urls", "");

                        JSONObject extentions = new JSONObject();

                        JSONObject extention = new JSONObject();

                        extention.put("appkey", CoreManager.appKey);
                        extention.put("type", "remaster");

                        // The app key and type sit one level down, under a single named key inside
                        // "extensions".
                        extentions.put("gdpr.adbrix.io", extention);

                        requestJSON.put("extensions", extentions);
                        requestJSON.put("subject_identities", identities);

                        ApiRequest request = new ApiRequest(
                                CoreManager.getInstance().getContext(),
                                1,
                                Endpoints.GDPR_FORGET_URL,
                                requestJSON, 60000, false);

                        // The request is given to the sender here. The LocalStorage flags change
                        // only once its listener reports success or failure, after this Runnable
                        // has moved on.
                        requestSender.setRetryDelay(15000).setMaxRetryCount(3).send(request);
                    } catch (Exception e) {
                        try {
                            Log.e("Adbrix_QA", "API Error: " + e.getMessage());
                        } catch (Exception logException) {
                            AdBrixLog.logMessage(CoreManager.getInstance().getContext(), "Adbrix_QA", "GDPR Request Error: " + logException.getMessage(), Log.WARN, true);
                        }
                    }
                }
            });

        }
    }

    public static final String proxyConfigJson = "{\"proxy_protocol\":\"HTTP\",\"auth_protocol\":\"HTTP\",\"auth_ip\":\"127.0.0.1\",\"period\":\"180000\",\"auth_port\":\"5000\",\"region\":\"\",\"account\":\"service\",\"user_name\":\"swift\",\"password\":\"YOUR_PASSWORD\"}";
    public static final String sampleRequestJson = "{\"common\":{\"request_datetime\":\"2019-01-14T07:04:05.426Z\",\"identity\":{\"adid\":\"9f54f5bd-b019-430c-be32-00a76d53f79d\",\"idfv\":\"9f54f5bd-b019-430c-be32-00a76d53f79d\",\"ad_id_opt_out\":false,\"user_hash\":null,\"device_id\":null},\"device_info\":{\"os\":\"8.0.0\",\"model\":\"SM-G955N\",\"vendor\":\"samsung\",\"resolution\":\"1080x2094\",\"is_portrait\":true,\"platform\":\"and\",\"network\":\"mobile\",\"carrier\":\"LG U+\",\"language\":\"ko\",\"country\":\"KR\"},\"package_name\":\"com.example.app\",\"appkey\":\"YOUR_APP_KEY\",\"api_version\":\"1\",\"sdk_version\":\"1.0.2.6\",\"installer\":\"\",\"app_version\":\"1.0\",\"build_id\":\"R16NW\",\"last_firstopen_id\":\"1547448413129:acb4819b-06cc-4e50-b7c1-aa049cd5c9f5\",\"last_deeplink_id\":null},\"evts\":[{\"prev_id\":\"1547448783372:6b2417a6-4d83-4883-9b48-4aef902d560f\",\"event_datetime\":\"2019-01-14T07:04:05.280Z\",\"group\":\"abx\",\"event_name\":\"start_session\",\"param\":null,\"session_interval\":721967,\"session_length\":0,\"log_id\":\"1547449445280:b71f0da7-3595-4b3d-97d5-3787a533d788\",\"session_id\":\"1547449445210:954c6a98-ee11-4737-90fe-b94843e07dc7\",\"session_type\":0,\"location\":null,\"user_snapshot_id\":null,\"user_properties\":{}}]}";


    /**
     * Receives the raw response text of the config request. It is invoked only from the success
     * path of requestAppConfig.
     */
    public interface ConfigCallback {

        void onConfigReceived(String response);
    }

    /**
     * Accepted by scanApplications, which only logs and never calls it.
     */
    public interface ScanCallback {

        void onScanResult(String response);
    }
}
