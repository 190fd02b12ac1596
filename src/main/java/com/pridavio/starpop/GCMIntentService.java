/*
 * Handles GCM push events. Registration and unregistration results are rebroadcast inside the app
 * as intents that carry the registration id, and errors are only logged. An incoming message with
 * a non-empty animName is treated as a chat push: it is appended as a JSON object to a private
 * file of chat entries, and then a notification is posted on the main thread. Any other message
 * only shows a notification. Both paths fall back to a fixed title when the push has none.
 */
package com.pridavio.starpop;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.zenvedex.tridbrowser.TriDContentsView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GCMIntentService extends GCMBaseIntentService {
	
	MediaPlayer mediaPlayer = null;

	public GCMIntentService() {
		// The string is handed to the base service as the sender id it registers against.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
    	if( TriDContentsView.enableLog ) Log.d("GCM", "onRegistered: " + regId);
		
		// Other components learn the new registration id only through this broadcast action and
		// its "regId" extra.
		Intent intent = new Intent("com.pridavio.starpop.gcm.registered");
		intent.putExtra("regId", regId);
		context.sendBroadcast(intent);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		if( TriDContentsView.enableLog ) Log.d("GCM", "onUnregistered: " + regId);

		Intent intent = new Intent("com.pridavio.starpop.gcm.unregistered");
		intent.putExtra("regId", regId);
		context.sendBroadcast(intent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		// Failures are only logged and no broadcast is sent, so listeners get no signal on error.
		Log.e("GCM", "onError: " + errorId);

	}

	@Override
	protected void onMessage(final Context context, Intent intent) {
		if( TriDContentsView.enableLog ) Log.d("GCM", "message received: " + intent);
		// GCM 메시지를 받은 이후의 처리 
		String title = intent.getStringExtra("title");
		final String msg = intent.getStringExtra("message");
		String animName = intent.getStringExtra("animName");
		final String membersInfo;
		final String chatRoomID;

		// A final copy lets the anonymous Runnables below read the title.
		final String realTitle = title;
		
		// A null animName, or one equal to "" ignoring case, sends the message down the
		// plain-notice branch.
		if(!(animName==null || animName.equalsIgnoreCase(""))) {		// chat push
			JSONArray jsonArray = new JSONArray();
			// The file lives under the app's private files directory, and mkdirs creates the
			// folder before the first write.
			String pushFileDir = getFilesDir().getAbsolutePath() + "/pushTemp/";
			String pushFilePath = pushFileDir + "chatData.json";
			File fDir = new File(pushFileDir);
			fDir.mkdirs();

			JSONParser parser = new JSONParser();

			// If the file is missing, unreadable or fails to parse, jsonArray stays empty, so the
			// write below replaces the file with just this message.
			if(new File(pushFilePath).canRead()) {
				try (FileReader file = new FileReader(pushFilePath)) {
					Object obj = parser.parse(file);
					// The cast expects a top-level JSON array, and a ClassCastException is not
					// among the caught exceptions.
					jsonArray = (JSONArray) obj;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Construct data
			String user_id = intent.getStringExtra("user_id");
			String nickname = intent.getStringExtra("nickname");
			String mobile = intent.getStringExtra("mobile");
			String message = intent.getStringExtra("message");
			String starID = intent.getStringExtra("starID");
			String starInfo = intent.getStringExtra("starInfo");
			String thumbnail = intent.getStringExtra("thumbnail");
			String millisecondTime = intent.getStringExtra("millisecondTime");
			chatRoomID = intent.getStringExtra("chatRoomID");
			membersInfo = intent.getStringExtra("membersInfo");

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("user_id", user_id);
			jsonObj.put("nickname", nickname);
			jsonObj.put("message", message);
			jsonObj.put("mobile", mobile);
			jsonObj.put("starID", starID);
			jsonObj.put("animName", animName);
			jsonObj.put("starInfo", starInfo);
			jsonObj.put("thumbnail", thumbnail);
			jsonObj.put("millisecondTime", millisecondTime);
			jsonObj.put("chatRoomID", chatRoomID);
			jsonObj.put("membersInfo", membersInfo);

			// Entries pile up in arrival order, and nothing in this class removes them.
			jsonArray.add(jsonObj);

			// FileWriter truncates the file, so the whole array is rewritten on every chat push.
			try (FileWriter file = new FileWriter(pushFilePath)) {
				file.write(jsonArray.toJSONString());
				file.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if( TriDContentsView.enableLog ) Log.d("GCM", jsonArray.toJSONString());

			if( TriDContentsView.enableLog ) Log.d("GCM", "user_id " + user_id + " , nickname " + nickname + ", msg " + msg + ", starID " + starID + ", membersInfo " + membersInfo);
			
			// A chat push without message text is still stored, but no notification is shown.
			if(msg!=null)
			{
				String tempMsg = msg;
				// For example, nickname "A" and message "hi" give "[A]hi", with no space between
				// them.
				if(nickname!=null && !nickname.equals(""))
					tempMsg = "[" + nickname  + "]" + msg;

				final String finalMsg = tempMsg;
	    		
	    		// showNotice is posted to the main looper rather than run on the thread that
	    		// called onMessage.
	    		Handler h = new Handler(Looper.getMainLooper());
	    		h.post(new Runnable() {
	    		    public void run() {
	    		    	if(realTitle != null){
	    		    		// Chat notices pass chatRoomID and membersInfo, while the non-chat
	    		    		// branch passes null for both.
	    		    		NotificationReceiver.showNotice(context, realTitle, finalMsg, "", mediaPlayer, false, chatRoomID, membersInfo);
	    		    	}else{
	    		    		NotificationReceiver.showNotice(context, "스타팝", finalMsg, "", mediaPlayer, false, chatRoomID, membersInfo);
	    		    	}
	    		    }

	    		});
			}
		}
		else {
			// This line always logs, unlike the other log lines, which are gated on enableLog.
			Log.d("GCM", "this is not a chat.");

			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
			    public void run() {
			    	if(realTitle != null){
			    		NotificationReceiver.showNotice(context, realTitle, msg, "", mediaPlayer, false, null, null);
			    	}else{
			    		NotificationReceiver.showNotice(context, "스타팝", msg, "", mediaPlayer, false, null, null);
			    	}
			    }

			});
		}
	}
	
}
