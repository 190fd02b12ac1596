/*
 * Hosts a TriDContentsView that loads a script chosen by the running class's simple name, so
 * subclasses open their own pages. The view's messages go through an OnNotifyListener to helpers
 * for sharing, the address book, volume and alarms, and replies go back through the same view.
 * Alarms are broadcasts to NotificationReceiver; their ids are kept in the default
 * SharedPreferences so that resetAllAlarms can rebuild matching PendingIntents and cancel them.
 */
package com.pridavio.starpop;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenvedex.tridbrowser.OnNotifyListener;
import com.zenvedex.tridbrowser.TriDContentsView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Launcher activity: shows the engine page named after its class and answers the page's commands.
 */
public class BuddyPopMainActivity extends Activity {
    /**
     * Preference key for the string set of every alarm id that setAlarm scheduled; resetAllAlarms
     * reads it back and removes it.
     */
    private static final String ALARM_IDS_KEY = "AlarmIds";

    TriDContentsView view = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnNotifyListener callback = new OnNotifyListener() {
            @Override
            public int onNotify(String msgType, String msgData) {
                if (TriDContentsView.enableLog) Log.d("log", "onNotify - msgType = " + msgType + ", msg = " + msgData);
                // Message types not listed here fall through and are ignored; the listener returns
                // 0 to the engine whether or not it handled the message, and replies use their own
                // message name, e.g. GET_DEVICE_VOLUME is answered as CHANGED_DEVICE_VOLUME.
                if (msgType.equals("ShareText")) {
                    SendKakaoLink.ShareText(msgData, BuddyPopMainActivity.this);
                } else if (msgType.equals("ShareImage")) {
                    SendKakaoLink.ShareImage(msgData, BuddyPopMainActivity.this);
                } else if (msgType.equals("ShareVideo")) {
                    SendKakaoLink.ShareVideo(msgData, BuddyPopMainActivity.this);
                } else if (msgType.equals("GET_ADDRESS_BOOK")) {
                    view.notify("GET_ADDRESS_BOOK_RESULT", new PhoneAddressBook().GetAddressBook(BuddyPopMainActivity.this).toString(), false);
                } else if (msgType.equals("SET_ALARM")) {
                    setAlarm(BuddyPopMainActivity.this, msgData);
                } else if (msgType.equals("RESET_ALL_ALARM")) {
                    resetAllAlarms(BuddyPopMainActivity.this);
                } else if (msgType.equals("GET_DEVICE_VOLUME")) {
                    view.notify("CHANGED_DEVICE_VOLUME", GetVolumeString(BuddyPopMainActivity.this), false);
                }
                return 0;
            }
        };

        String argument = "";
        Intent intent = getIntent();
        // When the intent carries either chat extra, the room id and members go to the page as one
        // JSON argument; otherwise the argument stays empty.
        if (intent.hasExtra(NotificationReceiver.CHAT_ROOM_ID) || intent.hasExtra(NotificationReceiver.CHAT_ROOM_MEMBERS)) {
            try {
                JSONObject json = new JSONObject();
                json.put("chatRoomID", intent.getStringExtra(NotificationReceiver.CHAT_ROOM_ID));
                json.put("membersInfo", intent.getStringExtra(NotificationReceiver.CHAT_ROOM_MEMBERS));
                argument = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The simple class name picks the script, so a subclass such as BuddyPopPopup loads
        // BuddyPopPopup.lua with no code of its own.
        String page = "https://cdn.example/update.1.2/app/" + getClass().getSimpleName() + ".lua";
        view = new TriDContentsView(this, null, page, argument, callback, false, false, true, null, 1, false);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(view);
        view.precreateEditBox(layout);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
    }

    @Override
    protected void onPause() {
        // The view is paused before the activity's own pause and torn down before super.onDestroy,
        // while on resume it follows super.
        view.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        view.activityDestroyed();
        super.onDestroy();
    }

    public static String GetVolumeString(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        JSONObject json = new JSONObject();
        try {
            // Reports the ringer mode and the music stream's current and maximum volume; if a put
            // fails, the fields added before it are still returned.
            json.put("ringerMode", audio.getRingerMode());
            json.put("volume", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            json.put("maxVolume", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /** The broadcast an alarm sends; extras do not take part in matching it for cancel. */
    private static Intent pushIntent(Context context) {
        return new Intent(context, NotificationReceiver.class).setAction(NotificationReceiver.INNER_PUSH);
    }

    private static PendingIntent alarmIntent(Context context, int id, Intent intent) {
        // The alarm id is the request code, so PendingIntents for different ids stay apart;
        // FLAG_UPDATE_CURRENT makes a repeated id take the new extras.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setAlarm(Context context, String json) {
        try {
            JSONObject alarm = new JSONObject(json);
            // id and time are required, and a missing one throws and skips the whole call; title
            // and text default to null, sound to an empty string and morningCall to 0.
            int id = alarm.getInt("id");
            Intent intent = pushIntent(context);
            intent.putExtra(NotificationReceiver.PUSH_TITLE, alarm.optString("title", null));
            intent.putExtra(NotificationReceiver.PUSH_TEXT, alarm.optString("text", null));
            intent.putExtra(NotificationReceiver.PUSH_SOUND, alarm.optString("sound", ""));
            intent.putExtra(NotificationReceiver.IS_MORNING_CALL, alarm.optInt("morningCall", 0));

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP reads time as wall-clock milliseconds since the epoch and wakes the
            // device when it fires; scheduling the same PendingIntent again replaces the earlier
            // alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getLong("time"), alarmIntent(context, id, intent));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored set is copied before the add, because the instance returned by
            // getStringSet must not be modified; commit writes synchronously.
            Set<String> ids = new HashSet<String>(prefs.getStringSet(ALARM_IDS_KEY, new HashSet<String>()));
            ids.add(String.valueOf(id));
            prefs.edit().putStringSet(ALARM_IDS_KEY, ids).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetAllAlarms(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = pushIntent(context);
        for (String id : prefs.getStringSet(ALARM_IDS_KEY, new HashSet<String>())) {
            // Each stored id rebuilds a PendingIntent with the same action, component and request
            // code, which matches the scheduled one regardless of its extras; the key is then
            // removed even if the set was empty.
            alarmManager.cancel(alarmIntent(context, Integer.parseInt(id), intent));
        }
        prefs.edit().remove(ALARM_IDS_KEY).commit();
    }

    public static boolean IsChatPushOn(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
        // Chat push counts as on unless the preference file named after the package holds exactly
        // "0" under ChatPushOn, so a missing value means on.
        return !pref.getString("ChatPushOn", "").equals("0");
    }
}
