/*
 * Turns an in-app push broadcast, or a direct call from elsewhere, into a user alert. onReceive
 * checks the action and the required extras, then hands off to showNotice. showNotice either opens
 * the morning-call screen at once, or posts a status-bar notification that opens the main activity
 * with optional chat room extras and may also show a toast at the top of the screen. In a separate
 * try block it then plays an optional sound file through a new MediaPlayer, releasing any player
 * it was given first. Failures in either stage are printed and swallowed, so a failed notification
 * does not stop the sound.
 */
package com.pridavio.starpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvedex.tridbrowser.TriDContentsView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Action this receiver reacts to; the other constants are extra keys read here or put on the
     * intent for the main activity.
     */
    public static final String INNER_PUSH = "com.pridavio.starpop.push";
    public static final String PUSH_TITLE = "com.pridavio.starpop.title";
    public static final String PUSH_TEXT = "com.pridavio.starpop.text";
    public static final String PUSH_SOUND = "com.pridavio.starpop.sound";
    public static final String IS_MORNING_CALL = "com.pridavio.starpop.isMorningCall";
    public static final String CHAT_ROOM_ID = "com.pridavio.starpop.chatRoomID";
    public static final String CHAT_ROOM_MEMBERS = "com.pridavio.starpop.chatRoomMembers";

    /**
     * Handed to showNotice as the player to release; nothing in this receiver assigns it.
     */
    MediaPlayer mediaPlayer = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TriDContentsView.enableLog) Log.d("NotificationReceiver", "NotificationReceiver " + intent +" : "+ intent.getAction() + intent.getStringExtra(PUSH_TITLE));

        // Any other action is ignored. Title and text must both be present; the sound path may be
        // null, which only skips playback.
        if (intent.getAction().equals(INNER_PUSH)) {
            if (   intent.getStringExtra(PUSH_TITLE) != null
                && intent.getStringExtra(PUSH_TEXT) != null) {

                // The flag arrives as an int extra; only the value 1 selects the morning-call
                // path, and a missing extra counts as 0.
                boolean isMorningCall = intent.getIntExtra(IS_MORNING_CALL, 0) == 1;
                showNotice(context, intent.getStringExtra(PUSH_TITLE), intent.getStringExtra(PUSH_TEXT), intent.getStringExtra(PUSH_SOUND), mediaPlayer, isMorningCall, null, null);
            }
        }
    }

    /**
     * chatRoomID and chatRoomMembers are used only on the non-morning path, and a null or empty
     * value is simply left off the intent.
     */
    public static void showNotice(Context context, String title, String text, String szSound, MediaPlayer mp, boolean isMorningCall, String chatRoomID, String chatRoomMembers) {

        try {
            Notification.Builder builder = null;
            NotificationCompat.Builder v4Builder = null;
            // From Android O a notification must name a channel, so the channel is created on
            // every call; creating one again with the same id does not reset its settings.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("Starpop Channel", "Starpop Channel", NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, "Starpop Channel")
                        .setSmallIcon(R.drawable.notiicon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setTicker(title);
            } else {
                builder = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.notiicon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setTicker(title);
            }
            // Lollipop and later tint the small icon black; older versions show the launcher
            // bitmap as the large icon instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(Color.rgb(0, 0, 0));
            } else {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            }

            // Notification.Builder.build() exists only from Jelly Bean, so older devices get a
            // support-library builder, which then takes precedence both for the content intent and
            // for posting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v4Builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notiicon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setTicker(title);
            }


//Intent
            if(isMorningCall) {
                // A morning call skips the notification: the alarm-style activity is launched
                // straight away in a cleared task, and no notification or toast is shown, though
                // the sound step below still runs.
                Intent modalIntent = new Intent(context, BuddyPopMorningCall.class);
                modalIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(modalIntent);
            } else {
                Intent intent = new Intent(context, BuddyPopMainActivity.class);
                if (chatRoomID != null && !chatRoomID.equalsIgnoreCase("")) {
                    intent.putExtra(NotificationReceiver.CHAT_ROOM_ID, chatRoomID);
                    if (TriDContentsView.enableLog) Log.d("intent", "CHAT_ROOM_ID - " + intent.getStringExtra(NotificationReceiver.CHAT_ROOM_ID));
                }
                if (chatRoomMembers != null && !chatRoomMembers.equalsIgnoreCase("")) {
                    intent.putExtra(NotificationReceiver.CHAT_ROOM_MEMBERS, chatRoomMembers);
                    if (TriDContentsView.enableLog) Log.d("intent", "CHAT_ROOM_MEMBERS - " + intent.getStringExtra(NotificationReceiver.CHAT_ROOM_MEMBERS));
                }

                // Request code 1 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent
                // whose extras are replaced, so a tap always opens the most recently supplied chat
                // room values.
                PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                if (v4Builder != null) {

                    v4Builder.setContentIntent(pIntent);
                } else {
                    builder.setContentIntent(pIntent);
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Id 0 is used every time, so each new notice replaces the previous one rather
                // than stacking.
                if (v4Builder != null) {
                    notificationManager.notify(0, v4Builder.build());
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationManager.notify(0, builder.build());
                    }
                }

                // The toast appears only when the chat push setting is on; it uses a custom layout
                // holding the message text, placed at the top and 50 pixels down, for the long
                // duration.
                if(BuddyPopMainActivity.IsChatPushOn(context)) {

                    // Toast
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View layout = inflater.inflate(R.layout.toast_layout,
                            null);

                    View rootView = layout.findViewById(R.id.toast_layout_root);
                    TextView textView = (TextView) rootView.findViewById(R.id.text);
                    textView.setText(text);

                    Toast toast = new Toast(context);
                    toast.setGravity(Gravity.TOP, 0, 50);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(rootView);

                    toast.show();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Sound
        try{
            // The caller's player is released before a new one is made; it is never reused.
            if (mp != null) {

                mp.release();
            }

            AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Playback needs normal ringer mode (not silent or vibrate), a nonzero music volume
            // and a non-empty file path; otherwise nothing plays.
            if (audio != null &&  audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0 && szSound != null && !szSound.equals("")) {

                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                FileInputStream fis = new FileInputStream(szSound);
                FileDescriptor fd = fis.getFD();

                File file = new File(szSound);
                long length = file.length();
                if (TriDContentsView.enableLog) Log.d("playSound", "playSound - " + length + " " + szSound);
                // The data source covers the whole file, from offset 0 up to its length in bytes.
                mediaPlayer.setDataSource(fd, 0, length);
                // Preparation is asynchronous, so playback starts in the prepared callback and the
                // player is released in the completion callback; the method returns before any
                // sound begins.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer player) {

                        player.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer player) {

                        player.release();
                    }
                });
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(1.0f, 1.0f);

                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
