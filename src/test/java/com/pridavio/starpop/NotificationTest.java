/*
 * Drives the app's push handling under Robolectric and checks what reaches the user. Local pushes
 * go through NotificationReceiver, either as a broadcast followed by idling the main looper or as
 * a direct onReceive call. GCM intents go through gcm(), which follows the broadcast to the
 * started GCMIntentService and runs its handler. Each test then inspects the shadow
 * NotificationManager, the latest toast, started activities and services, sent broadcasts, or the
 * saved chat file under the app's files directory.
 */
package com.pridavio.starpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test reads the posted notifications from this manager's shadow.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Builds the in-app push intent; a null text is allowed, and the tests below use it to make a
     * title-only push.
     */
    private static Intent push(String title, String text) {
        return new Intent(NotificationReceiver.INNER_PUSH)
                .putExtra(NotificationReceiver.PUSH_TITLE, title)
                .putExtra(NotificationReceiver.PUSH_TEXT, text);
    }

    /** GCM sends its intent to the receiver, which starts the service; the service handles it. */
    private void gcm(Intent intent) throws Exception {
        // Limiting the broadcast to this package gives it a target inside the app, and the
        // receiver only runs once the main looper is idled.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // If the receiver started no service, started is null and the next line throws, which
        // fails the test.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, GCMIntentService.class), started.getComponent());
        // The service is built around the same intent it was started with, so the handler sees the
        // GCM extras.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
        // getDeclaredMethod only finds methods declared on the class itself, so the lookup uses
        // GCMBaseIntentService rather than the subclass, and setAccessible is needed because
        // onHandleIntent is not public.
        Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
        // Idling again runs anything the handler posted to the main thread, such as notifications
        // and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every GCM message built here carries the title extra; each test adds its own chat fields.
     */
    private static Intent gcmMessage() {
        return new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("title", "Chat");
    }

    @Test
    public void innerPushPostsNotificationOnItsChannelThatOpensMainActivity() {
        app.sendBroadcast(push("Hello", "World").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one notification is posted, and it carries the push title and text in its
        // extras.
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel named by the notification must also exist in the manager, not only be set on
        // the notification.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        // The saved intent inside the content PendingIntent shows which screen a tap opens.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BuddyPopMainActivity.class.getName(), opens.getComponent().getClassName());
        // A toast with the push text is also shown, and its custom view holds the text in
        // R.id.text.
        assertEquals("World", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void morningCallOpensItsScreenAndAPushWithoutTextPostsNothing() {
        // Calling onReceive directly runs synchronously, so no looper idling is needed; with
        // IS_MORNING_CALL set to 1 the morning-call screen opens and no notification is posted.
        new NotificationReceiver().onReceive(app, push("Morning", "Wake").putExtra(NotificationReceiver.IS_MORNING_CALL, 1));
        assertEquals(BuddyPopMorningCall.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());

        // A push with a null text posts nothing and starts no activity.
        new NotificationReceiver().onReceive(app, push("Title only", null));
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void chatToastOnlyWhenChatPushIsOnAndSoundPlays() throws Exception {
        // ChatPushOn is stored as the string "0" in the preferences file named after the package.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("ChatPushOn", "0").commit();
        // The sound path handed to showNotice points at a file that really exists.
        File sound = new File(app.getFilesDir(), "alarm.mp3");
        Files.write(sound.toPath(), new byte[64]);
        // Gives the music stream a volume of 5 before the sound is played.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Any source reports a duration of 1000 ms and no preparation delay, so a player can reach
        // STARTED without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created during the call is collected here so the test can count them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        NotificationReceiver.showNotice(app, "T", "quiet", sound.getPath(), null, false, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is still posted, but no toast appears with chat pushes off, and exactly
        // one player was created and started.
        assertEquals(1, shadowOf(notifications).size());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void registrationIsRebroadcastUnregisterAndErrorHandled() throws Exception {
        // Registration, unregistration and an error each take the full receiver-to-service path;
        // the error case passes as long as gcm's own checks hold.
        gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-1"));
        gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", "reg-1"));
        gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // The registered broadcast must carry the id in regId, while the unregistered one is
        // matched by its action alone.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.pridavio.starpop.gcm.registered".equals(i.getAction())
                && "reg-1".equals(i.getStringExtra("regId"))));
        assertTrue(sent.stream().anyMatch(i -> "com.pridavio.starpop.gcm.unregistered".equals(i.getAction())));
    }

    @Test
    public void chatPushesAreSavedAndShownWithNicknameAndChatRoom() throws Exception {
        // The chat file is seeded with unparsable text; after two chat pushes it holds a two-entry
        // array, so bad content is replaced rather than stopping the save.
        File saved = new File(app.getFilesDir(), "pushTemp/chatData.json");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "not json".getBytes());
        gcm(gcmMessage().putExtra("animName", "wave").putExtra("nickname", "Kim").putExtra("message", "hi")
                .putExtra("chatRoomID", "r1").putExtra("membersInfo", "m1"));
        // The second push has no chatRoomID or membersInfo and is still saved as a chat entry.
        gcm(gcmMessage().putExtra("animName", "wave").putExtra("nickname", "Lee").putExtra("message", "yo"));

        JSONArray entries = new JSONArray(new String(Files.readAllBytes(saved.toPath())));
        assertEquals(2, entries.length());
        assertEquals("Kim", entries.getJSONObject(0).getString("nickname"));
        assertEquals("r1", entries.getJSONObject(0).getString("chatRoomID"));
        assertEquals("yo", entries.getJSONObject(1).getString("message"));

        // getNotification(0) looks up id 0, so the later push replaced the earlier one; its text
        // is the nickname in brackets followed by the message.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("[Lee]yo", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void chatPushCarriesItsRoomAndPlainPushIsShownAsIs() throws Exception {
        gcm(gcmMessage().putExtra("animName", "wave").putExtra("nickname", "Kim").putExtra("message", "hi")
                .putExtra("chatRoomID", "r1").putExtra("membersInfo", "m1"));
        // A chat notification's tap intent carries the room id and the members from the push.
        Intent opens = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("r1", opens.getStringExtra(NotificationReceiver.CHAT_ROOM_ID));
        assertEquals("m1", opens.getStringExtra(NotificationReceiver.CHAT_ROOM_MEMBERS));

        // A push with no title or animName is shown under a fixed title with its message as the
        // text. It is not appended to the chat file, which still holds only the one chat entry.
        gcm(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "news"));
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("스타팝", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("news", notification.extras.getString(Notification.EXTRA_TEXT));
        File saved = new File(app.getFilesDir(), "pushTemp/chatData.json");
        assertEquals(1, new JSONArray(new String(Files.readAllBytes(saved.toPath()))).length());
    }
}
