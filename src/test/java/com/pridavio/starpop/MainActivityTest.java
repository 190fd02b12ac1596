/*
 * Tests BuddyPopMainActivity and its subclasses through GLHost. GLHost gives the activity's view a
 * surface and hands messages to its TriDBrowser engine as if sent from the engine. It also keeps a
 * record of what the activity notified the engine. Tests check the page each activity opens, pause
 * and resume notices, chooser intents for sharing text, images and video, address book and volume
 * replies, alarm scheduling and reset, and the chat push setting.
 */
package com.pridavio.starpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zenvedex.tridbrowser.GLHost;
import com.zenvedex.tridbrowser.TriDBrowser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BuddyPopMainActivity start(Class<? extends BuddyPopMainActivity> type, Intent intent) throws Exception {
        // setup runs create, start and resume; the 720 by 1280 surface is then given before any
        // message is sent.
        BuddyPopMainActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        GLHost.surface(activity.view, 720, 1280);
        return activity;
    }

    private void send(BuddyPopMainActivity activity, String msgType, String msgData) throws Exception {
        // Plays a message from the engine side, which the activity handles by message type and
        // JSON data.
        GLHost.engine(activity.view).notifyToAndroid(msgType, msgData);
    }

    @Test
    public void pageReachesEngineWithChatRoomAndFollowsPauseAndResume() throws Exception {
        Intent intent = new Intent(app, BuddyPopMainActivity.class)
                .putExtra(NotificationReceiver.CHAT_ROOM_ID, "room7")
                .putExtra(NotificationReceiver.CHAT_ROOM_MEMBERS, "a,b");
        ActivityController<BuddyPopMainActivity> controller = Robolectric.buildActivity(BuddyPopMainActivity.class, intent).setup();
        GLHost.surface(controller.get().view, 720, 1280);
        controller.pause().resume();

        List<String> record = GLHost.record(app);
        // The intent's chat room and member extras reach the page as a JSON argument after its
        // URL.
        assertTrue(record.toString(), record.contains(
                "notify _GO_TO_URL \"https://cdn.example/update.1.2/app/BuddyPopMainActivity.lua\" {\"chatRoomID\":\"room7\",\"membersInfo\":\"a,b\"}"));
        // Pausing notifies _ON_PAUSE true then _GO_TO_BACKGROUND true, and resuming sends
        // background false then pause false, each right after the other; paused is above 0 because
        // the page notice comes first.
        int paused = record.indexOf("notify _ON_PAUSE true");
        assertTrue(paused > 0);
        assertEquals("notify _GO_TO_BACKGROUND true", record.get(paused + 1));
        assertEquals("notify _GO_TO_BACKGROUND false", record.get(paused + 2));
        assertEquals("notify _ON_PAUSE false", record.get(paused + 3));
    }

    @Test
    public void eachSubclassOpensItsOwnPageWithoutArgument() throws Exception {
        // Each subclass started without an intent opens the page named after its class, with no
        // argument.
        start(BuddyPopMorningCall.class, null);
        start(BuddyPopPictureActivity.class, null);
        start(BuddyPopPopup.class, null);
        List<String> record = GLHost.record(app);
        for (String page : new String[] {"BuddyPopMorningCall", "BuddyPopPictureActivity", "BuddyPopPopup"}) {
            assertTrue(record.contains("notify _GO_TO_URL https://cdn.example/update.1.2/app/" + page + ".lua"));
        }
    }

    private static ResolveInfo sender(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        return info;
    }

    @Test
    public void shareTextStartsChooserForAllOrForTheNamedPackage() throws Exception {
        BuddyPopMainActivity activity = start(BuddyPopMainActivity.class, null);
        // Without a package the text goes out through a chooser. With a package filter the shared
        // intent names the matching handler. When no handler matches, the intent has no package
        // and the share still happens.
        send(activity, "ShareText", "{\"body\":\"hello\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT));

        Intent query = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(query, sender("com.other.app"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(query, sender("com.kakao.talk"));
        send(activity, "ShareText", "{\"body\":\"hi\",\"package\":\"kakao\"}");
        shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.kakao.talk", shared.getPackage());
        assertEquals("hi", shared.getStringExtra(Intent.EXTRA_TEXT));

        send(activity, "ShareText", "{\"body\":\"yo\",\"package\":\"line\"}");
        shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(shared.getPackage());
        assertEquals("yo", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImageCopiesToExternalCacheAndSharesProviderUri() throws Exception {
        BuddyPopMainActivity activity = start(BuddyPopMainActivity.class, null);
        File face = new File(app.getFilesDir(), "face.png");
        Files.write(face.toPath(), new byte[] {1, 2, 3});
        // The thumbnail is copied into the external cache under fileName, all 3 bytes, and shared
        // as a content URI from the app's provider; an unmatched package still shares the same
        // URI.
        send(activity, "ShareImage", "{\"thumbnail\":\"" + face + "\",\"fileName\":\"star.png\"}");

        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pridavio.starpop.provider/external_cache/star.png", uri.toString());
        assertEquals(3, new File(app.getExternalCacheDir(), "star.png").length());

        send(activity, "ShareImage", "{\"thumbnail\":\"" + face + "\",\"fileName\":\"star.png\",\"package\":\"line\"}");
        shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareVideoSharesTheUriUnderItsTitle() throws Exception {
        BuddyPopMainActivity activity = start(BuddyPopMainActivity.class, null);
        send(activity, "ShareVideo", "{\"uri\":\"content://media/v/1\",\"message\":\"look\",\"title\":\"Video\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Video", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", shared.getType());
        assertEquals("content://media/v/1", shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void addressBookAndVolumeAreAnsweredToTheEngine() throws Exception {
        Contacts.install();
        BuddyPopMainActivity activity = start(BuddyPopMainActivity.class, null);
        // Both requests are answered by notify messages: the address book as a JSON array without
        // the duplicate Ann, and volume with ringerMode 2, AudioManager.RINGER_MODE_NORMAL, and
        // any digits for volume and maxVolume.
        send(activity, "GET_ADDRESS_BOOK", "");
        send(activity, "GET_DEVICE_VOLUME", "");
        List<String> record = GLHost.record(app);
        assertTrue(record.contains("notify GET_ADDRESS_BOOK_RESULT "
                + "[{\"name\":\"Ann\",\"phoneNumber\":\"010-1111-2222\"},{\"name\":\"Bob\",\"phoneNumber\":\"010-3333-4444\"}]"));
        assertTrue(record.toString(), record.stream().anyMatch(l -> l.matches(
                "notify CHANGED_DEVICE_VOLUME \\{\"ringerMode\":2,\"volume\":\\d+,\"maxVolume\":\\d+\\}")));
    }

    @Test
    public void alarmIsScheduledToNotificationReceiverAndResetCancelsIt() throws Exception {
        BuddyPopMainActivity activity = start(BuddyPopMainActivity.class, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // SET_ALARM schedules an RTC_WAKEUP alarm at the given time whose PendingIntent targets
        // NotificationReceiver with action INNER_PUSH and the title and morning-call flag as
        // extras.
        send(activity, "SET_ALARM", "{\"id\":3,\"time\":5000,\"title\":\"Wake\",\"text\":\"up\",\"sound\":\"\",\"morningCall\":1}");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(5000, alarm.triggerAtTime);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(new ComponentName(app, NotificationReceiver.class), intent.getComponent());
        assertEquals(NotificationReceiver.INNER_PUSH, intent.getAction());
        assertEquals("Wake", intent.getStringExtra(NotificationReceiver.PUSH_TITLE));
        assertEquals(1, intent.getIntExtra(NotificationReceiver.IS_MORNING_CALL, 0));

        // RESET_ALL_ALARM leaves no alarm scheduled.
        send(activity, "RESET_ALL_ALARM", "");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(GLHost.record(app).isEmpty());
    }

    @Test
    public void chatPushIsOnUnlessTheAccountSaysZero() throws Exception {
        BuddyPopMainActivity activity = start(BuddyPopMainActivity.class, null);
        // The setting reads as on by default; setSystemInfo with 0 turns it off and 1 turns it
        // back on.
        assertTrue(BuddyPopMainActivity.IsChatPushOn(app));
        TriDBrowser engine = GLHost.engine(activity.view);
        engine.setSystemInfo(1, "ChatPushOn", "0");
        assertFalse(BuddyPopMainActivity.IsChatPushOn(app));
        engine.setSystemInfo(1, "ChatPushOn", "1");
        assertTrue(BuddyPopMainActivity.IsChatPushOn(app));
    }
}
