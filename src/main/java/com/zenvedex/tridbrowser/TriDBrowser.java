/*
 * Connects a native engine, loaded from the "tridbrowser" library and addressed through a long
 * handle, to Android file, text, sound, HTTP, socket, screen-capture and preference services. The
 * constructor copies Lua assets and unpacks a zipped asset under the app path. setViewSize then
 * creates the native instance on the calling thread, and draw, on that same thread, flushes queued
 * messages and socket packets before each native run step. Messages sent from other threads and
 * packets read by socket reader threads wait in locked vectors until draw delivers them. uninitAll
 * releases the native handle, all sounds and sockets, and raises nowFinishing so running transfers
 * give up.
 */
package com.zenvedex.tridbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each instance owns one native engine. interfacePointer is zero until setViewSize calls init and
 * goes back to zero in uninitAll, and every instance-level native call receives it as its first
 * argument.
 */
public class TriDBrowser {

	/**
	 * Sound ids at or above this value name SoundPool samples, and smaller ids name MediaPlayer
	 * entries in soundMap. Both kinds draw from lastSoundID, so the third sound created, if routed
	 * to the pool, gets 3 + 1000000 = 1000003.
	 */
	private final static int SOUNDPOOL_START_ID = 1000000;
    /**
     * Message type keys exchanged with the engine through notifyMessage (Java to native) and
     * notifyToAndroid (native messages handled in Java).
     */
    public static final String ORIENTATION_MSGTYPE = "_SENSOR_ORIENTATION";
    public static final String ACCELERATION_MSGTYPE = "_SENSOR_ACCELERATION";
    public static final String IME_MSGTYPE = "_SET_IME_COMPOSITION";
    public static final String DOWNLOAD_SIZE_MSGTYPE = "_GET_DOWNLOAD_SIZE";
    public static final String DOWNLOAD_FULLSIZE_MSGTYPE = "_GET_DOWNLOAD_FULLSIZE";
    public static final String PAUSE_MSGTYPE = "_ON_PAUSE";
    /**
     * Sent by goToApp, with the page alone or with the page quoted and followed by its argument.
     */
    private static final String GOTOURL_MSGTYPE = "_GO_TO_URL";
    /**
     * Sent by pause with "true" when going to the background and "false" when coming back.
     */
    private static final String GOTOBACKGROUND_MSGTYPE = "_GO_TO_BACKGROUND";
    /**
     * Handled in notifyToAndroid, where its data switches checkHitTest filtering on or off.
     */
    private static final String CHECKHITTEST_MSGTYPE = "_CHECK_HIT_TEST";
    /**
     * Handled in notifyToAndroid, where its data is opened as a URI in a browsable ACTION_VIEW
     * activity.
     */
    private static final String SHOWWEB_MSGTYPE = "_SHOW_WEB_";
    /**
     * Keyboard requests are passed to listenerToView when one is set, otherwise to notifyListener.
     */
    public static final String SHOWKEYBOARD_MSGTYPE = "_SHOW_KEYBOARD";
    public static final String HIDEKEYBOARD_MSGTYPE = "_HIDE_KEYBOARD";
    /**
     * Answered by sending "_SET_MY_DIR" back to the engine with the APK source directory.
     */
    public static final String GET_MY_DIR_MSGTYPE = "_GET_MY_DIR";
    private static final String SETLOADINGGUIFILE_MSGTYPE = "_SET_LOADING_GUI_FILE";
    private static final String SETWAITSCRIPT_MSGTYPE = "_SET_WAIT_SCRIPT";
    
    /**
     * Info kinds for getSystemInfo and setSystemInfo: INFO_SYSTEM returns a device summary,
     * INFO_ACCOUNT reads or writes private preferences.
     */
    private static final int INFO_SYSTEM = 0;
    private static final int INFO_ACCOUNT = 1;
    /**
     * Native engine handle; 0 means not yet created or already torn down, and deviceLost, pause
     * and uninitAll do nothing native while it is 0.
     */
    private long interfacePointer;
    private Context context;
    /**
     * Root directory for copied Lua files, the extracted package, its version marker and the
     * default start page.
     */
    private String path;
    /**
     * Resource directory chosen by initPath and passed to native init as its document path.
     */
    private String externalPath;
    private String argument;
    /**
     * Text state: setFont configures textPaint, createTextBitmap creates textBitmap and
     * textCanvas, and fillRect, drawText and getPixels need both to exist first.
     */
    private Paint textPaint;
    private Bitmap textBitmap;
    private Canvas textCanvas;
    private Bitmap tempBitmap;
    /**
     * MediaPlayer instances by sound id below SOUNDPOOL_START_ID; an entry stays until resetSound
     * or resetAllSounds releases it.
     */
    private HashMap<Integer, MediaPlayer> soundMap;
    /**
     * Used as a set of ids that pauseAllSounds paused because they were playing; key and value are
     * the same id.
     */
    private HashMap<Integer, Integer> pausedSoundMap;
    /**
     * Messages queued by threads other than createdThreadID; hasNotifyMessage lets
     * processNotifyMessages skip the lock on frames with nothing queued.
     */
    private Vector<NotifyData> delayedNotifyVector;
    private boolean hasNotifyMessage = false;
    /**
     * Open connections keyed by the ids openSocket returns.
     */
    private HashMap<Integer, NetworkData> networkMap;
    /**
     * Packets queued by socket reader threads, drained by processPacketData on the engine thread;
     * hasPacketMessage plays the same skip role as hasNotifyMessage.
     */
    private Vector<PacketData> delayedPacketVector;
    private boolean hasPacketMessage = false;
    /**
     * Touchable GUI areas by GUI id, consulted by checkHitTest(x, y) when hit testing is on.
     */
    private HashMap<Integer, Rect> guiRectsForHitTest;
    /**
     * Typefaces cached by the exact name or path given to setFont; a later call with the same name
     * and a different style reuses the first cached typeface.
     */
    private HashMap<String, Typeface> fontMap;
    /**
     * Set by activityDestroyed(); makes the next deviceLost call tear everything down instead of
     * notifying the engine.
     */
    private boolean activityDestroyed = false;
    /**
     * Scratch list reused by processNotifyMessages so queued messages are delivered outside the
     * lock; it is emptied after each delivery pass.
     */
    Vector<NotifyData> copiedDataList = new Vector<NotifyData>();

    /**
     * SoundPool used for short one-shot WAV files; set to null by resetAllSounds, after which
     * playSound sends every file to MediaPlayer.
     */
    private SoundPool mSoundPool = null;
    /**
     * soundPoolIDMap maps a public id (at or above SOUNDPOOL_START_ID) to a SoundPool sample id;
     * soundPoolDataMap maps that sample id to its volume, loop count and last stream id.
     */
    private HashMap<Integer, Integer> soundPoolIDMap;
    private HashMap<Integer, SoundPoolData> soundPoolDataMap;
    /**
     * While false, checkHitTest(x, y) reports a hit for every point.
     */
    private boolean checkHitTest = false;

    /**
     * Message type a blocked caller of notifyMessage is waiting on, or "" when nobody waits;
     * processNotifyMessages stores the native result in notifyReturn and clears the wait.
     */
    private String waitForNotifyReturn = "";
    private int notifyReturn = 0;
    /**
     * Raised by uninitAll and polled inside the download and upload loops so that they stop early.
     */
    private boolean nowFinishing = false;
	/**
	 * Thread that last called setViewSize; notifyMessage calls from any other thread are queued,
	 * while draw and sendTouchMessage only log the mismatch.
	 */
	private long createdThreadID = -1;
	/**
	 * listenerToView receives keyboard show/hide messages; notifyListener receives every message
	 * notifyToAndroid does not answer itself.
	 */
	private OnNotifyListener listenerToView;
	private OnNotifyListener notifyListener = null;
	/**
	 * When set, sendHttpData asks it for the HttpClient used for the URL instead of building a
	 * DefaultHttpClient.
	 */
	private HttpsClientFactory httpsFactory = null;

    /**
     * Progress of one getHttpFile transfer: curSize grows by each chunk read, fullSize is the
     * response Content-Length (-1 when the server sends none).
     */
    private class DownloadSize {
    	long curSize = 0;
    	long fullSize = 0;
    }

    /**
     * Keyed by the url string exactly as passed to getHttpFile; notifyToAndroid looks entries up
     * by the message data, so the engine must send the same string.
     */
    private Hashtable<String, DownloadSize> downloadDataMap;

    /**
     * One TCP connection. The two base ids are copied onto every packet it queues, so the engine
     * receives them back with each frame.
     */
    private class NetworkData {
        private int baseID1;
        private int baseID2;
        private Socket socket = null;
        private Thread checkUpdate = null;

        public NetworkData(int baseID1, int baseID2) {
            this.baseID1 = baseID1;
            this.baseID2 = baseID2;
        }

        /**
         * Decodes four bytes as a big-endian int: bytes 00 00 01 02 give 258. A first byte of 0x80
         * or more gives a negative number, which the reader thread treats as a bad length.
         */
        public int ntohl(byte[] data) {
            int result = 0;
            for (int i = 0; i < 4; i++) {
                result <<= 8;
                result |= (data[i] & 255);
            }
            return result;
        }

        /**
         * Queues one frame for the engine thread under the vector lock; size -1 with null data
         * marks the end of this connection.
         */
        public void addPacket(int size, byte[] data) {
            PacketData packet = new PacketData(baseID1, baseID2, size, data);
        	synchronized (delayedPacketVector) {
                delayedPacketVector.add(packet);
                hasPacketMessage = true;
            }
        }
        /**
         * Connects with a timeout in milliseconds, then starts a reader thread that parses frames
         * of a 4-byte big-endian length followed by that many bytes. Returns false only when
         * connecting throws an IOException; once started, every failure is reported as a queued
         * end-of-connection packet instead.
         */
        public boolean connect(String ip, int port, int timeout) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), timeout);
                checkUpdate = new Thread() {
                    public void run() {
                        boolean isOK = true;
                        while (isOK) {
                            try {
                                // A fresh four-byte buffer for every frame header.
                                byte[] buf = new byte[4];
                                int count = socket.getInputStream().read(buf, 0, 4);
                                // TCP may split the header; read on until all four bytes are in.
                                int more = 0;
                                while (count > 0 && count < 4 && (more = socket.getInputStream().read(buf, count, 4 - count)) != -1) {
                                    count += more;
                                }
                                // Only a complete header is decoded; a shorter one means the
                                // stream ended or failed mid-header.
                                if (count == 4) {
                                    int recvSize = ntohl(buf);
                                    // A negative length cannot be read, so the connection is
                                    // reported as ended and the thread stops.
                                    if (recvSize < 0) {
                                        Log.e("NetworkData", "recv : len = error : size = " + recvSize);
                                        isOK = false;

                                        addPacket(-1, null);
                                        return;
                                    }
                                    InputStream in = socket.getInputStream();
                                    // Payload is read in pieces of at most BUFFER bytes: a
                                    // 300000-byte frame takes at least three reads of up to 102400
                                    // bytes. A zero length skips the loop and queues an empty
                                    // array.
                                    int chunkSize = Math.min(recvSize, BUFFER);
                                    ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
                                    byte[] chunk = new byte[chunkSize];
                                    int total = 0;
                                    count = 0;
                                    while (total < recvSize) {
                                        // Each read is capped at the bytes still missing so the
                                        // next frame's header is never consumed here.
                                        count = in.read(chunk, 0, Math.min(chunk.length, recvSize - total));
                                        if (count == -1) {
                                            break;
                                        }
                                        received.write(chunk, 0, count);
                                        total += count;
                                    }
                                    // A short payload ends the connection; count of -1 means the
                                    // peer closed the stream.
                                    if (total != recvSize) {
                                        if (count == -1) {
                                            Log.d("NetworkData", "recv : data = diconnected.");
                                        } else {
                                            Log.e("NetworkData", "recv : data = error : count = " + total);
                                        }
                                        isOK = false;

                                        addPacket(-1, null);
                                        return;
                                    } else {
                                    	addPacket(recvSize, received.toByteArray());
                                    }
                                } else {
                                	if (count == -1) {
                                		Log.d("NetworkData", "recv : len = diconnected.");
                                	} else {
                                		Log.e("NetworkData", "recv : len = error : count = " + count);
                                	}
                                    isOK = false;

                                    addPacket(-1, null);
                                    return;
                                }
                            } catch (Exception e) {
                                System.out.println(e);
                                e.printStackTrace();

                                addPacket(-1, null);
                                isOK = false;
                                return;
                            }
                        }
                    }
                };
                checkUpdate.start();
            } catch (IOException e) {
                System.out.println(e);
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Writes the bytes as given and flushes; no length prefix is added here, unlike the
         * framing the reader expects on input. Returns false on any write failure, including a
         * socket already closed.
         */
        public boolean sendPacket(int size, byte[] data) {
            try {
                socket.getOutputStream().write(data, 0, size);
                socket.getOutputStream().flush();
            } catch (Exception e) {
                Log.e("NetworkData", "send : error." + size);
                System.out.println(e);
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Closing the socket also makes the reader thread's blocked read fail, which queues one
         * more end marker for this connection.
         */
        public void close() {
            try {
                socket.close();
                Log.d("NetworkData", "close : ok");
            } catch (IOException e) {
                System.out.println(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Id counters; pre-increment makes the first id 1, so 0 and -1 are never handed out as valid
     * ids.
     */
    private int lastSoundID = 0;
    private int lastNetworkID = 0;
    /**
     * Full start page path, or "" when no start file was given; setViewSize only calls goToApp for
     * a non-empty value.
     */
    private String startPage;
    /**
     * Set by initFordeviceLost and consumed by the next setViewSize, which then sends
     * "_DEVICE_LOST" with "false".
     */
    private boolean initForDeviceLost;

    /**
     * Playback settings for one SoundPool sample. loop uses SoundPool's convention of -1 for
     * endless and 0 for once; streamID is the stream from the latest play, used by stopSound and
     * setVolume.
     */
    private class SoundPoolData {
        float volume = 1.0f;
        int loop = 0;
        int streamID = 0;

        public SoundPoolData() {

        }
        public SoundPoolData(float volume, boolean loop) {
            this.volume = volume;
            this.loop = loop?-1:0;
        }
    }

    /**
     * One queued message: type and data, both already turned from null to "" by notifyMessage.
     */
    private class NotifyData {
        public NotifyData(String msgType, String msgData) {
            this.msgType = msgType;
            this.msgData = msgData;
        }

        public String msgType;
        public String msgData;
    }

    /**
     * One queued frame with the connection's base ids; size -1 and null data mark a closed
     * connection.
     */
    private class PacketData {
        public PacketData(int baseID1, int baseID2, int size, byte[] data) {
            this.baseID1 = baseID1;
            this.baseID2 = baseID2;
            this.size = size;
            this.data = data;
        }

        public int baseID1;
        public int baseID2;
        public int size;
        public byte[] data;
    }

    /**
     * Construction order matters: the native library loads first, then the containers and
     * SoundPool, then the paths, the start page and context, and only then the asset copies and
     * package extraction, which need path and context. If the library fails to load the
     * constructor returns early, leaving startPage null so setViewSize does nothing.
     */
    TriDBrowser(final Context context, String strTridDir, String strStartFile, String argument, OnNotifyListener listener, String path, boolean bUseExternal, OnNotifyListener listenerToView, HttpsClientFactory httpsFactory) {

    	this.listenerToView = listenerToView;
    	// Without a package directory nothing is extracted and getStartPath is not given a
    	// directory to prepend.
    	boolean bInitPath = true;
    	Log.d("log", "TriDBrowser - creating.");
        try {

            // Loads the native engine library; each catch logs a different code and abandons
            // construction.
            System.loadLibrary("tridbrowser");
            if (strTridDir == null || strTridDir.isEmpty()) {
                bInitPath = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", "TriDBrowser - can not load engine [1].");
            return;
        } catch (StackOverflowError e) {
            Log.e("error", "TriDBrowser - can not load engine [2]." + e);
            return;
        } catch (Error e) {
            Log.e("error", "TriDBrowser - can not load engine [3]." + e);
            return;
        } catch (Throwable e) {
            Log.e("error", "TriDBrowser - can not load engine [4].");
            return;
        }

	    boolean bNoStartPage = true;
	    if (strStartFile != null && !strStartFile.isEmpty()) {
	        bNoStartPage = false;
	    }
	    if (bNoStartPage) {
	        Log.d("error", "TriDBrowser - no strStartPage.");
	    }

	    this.argument = argument;
	    // A null argument becomes "" so goToApp sends the page alone.
	    if (this.argument == null) {
	        this.argument = "";
	    }

	    this.notifyListener = listener;
	    this.httpsFactory = httpsFactory;

	    interfacePointer = 0;
	    textPaint = new Paint();

	    soundMap = new HashMap<Integer, MediaPlayer>();
	    pausedSoundMap = new HashMap<Integer, Integer>();
	    delayedNotifyVector = new Vector<NotifyData>();
	    networkMap = new HashMap<Integer, NetworkData>();
	    delayedPacketVector = new Vector<PacketData>();
	    guiRectsForHitTest = new HashMap<Integer, Rect>();
	    fontMap = new HashMap<String, Typeface>();
	    soundPoolIDMap = new HashMap<Integer, Integer>();
	    soundPoolDataMap = new HashMap<Integer, SoundPoolData>();

	    // soundpool
	    mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	    // playSound only loads WAV samples; playback starts here once a sample is ready, using the
	    // volume and loop recorded for it, and the returned stream id is kept for stopSound and
	    // setVolume.
	    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
	        @Override
	        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
	            try {
	                SoundPoolData data = soundPoolDataMap.get(sampleId);
	                if (data != null) {
	                    // Priority 1 and normal rate 1.0; a stream id of 0 means SoundPool could
	                    // not start the sample.
	                    data.streamID = pool.play(sampleId, data.volume, data.volume, 1, data.loop, 1.0f);
	                } else {
	                    Log.w("sound", "onLoadComplete - not found." + sampleId);
	                    // A sample with no recorded settings still plays once at full volume.
	                    pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    });
	    downloadDataMap = new Hashtable<String, DownloadSize>();
	    lastSoundID = 0;
	    lastNetworkID = 0;


	    // path and externalPath must be set before getStartPath and copyCommonResource read path.
	    initPath(context, path, bUseExternal);

	    startPage = "";
	    if (!bNoStartPage) {
	        // With path "/data/app" and directory "game", a start file "index.lua" becomes
	        // "/data/app/game/index.lua".
	        startPage = getStartPath(null, strTridDir, strStartFile);
	    }
	    // Assigned here because copyCommonResource, called next, reads this.context for the asset
	    // manager.
	    this.context = context;
	    initForDeviceLost = false;

	    // copy common resources.
	    copyCommonResource("tridcommon.lua", "_TriDCommon.lua");
	    copyCommonResource("triddynamicdata.lua", "_TriDDynamicData.lua");
	    copyCommonResource("tridstartup.lua", "_TriDStartup.lua");
	    copyCommonResource("json.lua", "json.lua");
	    copyCommonResource("dkjson.lua", "dkjson.lua");
	    if (bInitPath) {
	        // Extraction is skipped when the version marker for this package directory already
	        // exists, so only the first launch of each app version pays for the unzip.
	        extractPackage(context, this.path, this.path, strTridDir, false, null);
	    }
    }

    /**
     * Only records the flag; deviceLost decides later whether to tear down.
     */
    public void activityDestroyed() {
        activityDestroyed = true;
    }

    public String getStartPath(String strPath, String strTridDir, String strStartFile) {
        String strStartPath = path;
        if (strPath != null && strPath != "") {
            strStartPath = strPath;
        }

        String strStartPage = strStartFile;
        boolean bTridDir = true;
        if (strTridDir == null || strTridDir == "") {
            bTridDir = false;
        }
        if (bTridDir) {
        	strStartPage = strStartPath + "/" + strTridDir + "/" + strStartFile;
        }

        return strStartPage;
    }

    /**
     * Uses a marker file "<strTridPath>/<strDir>.<versionName>.info" to extract the asset named
     * strDir only once per app version: with versionName "1.2" and strDir "game" the marker is
     * "game.1.2.info". A failed unzip returns before the marker is written, so the next call tries
     * again.
     */
    public static void extractPackage(Context context, String strTridPath, String strDestPath, String strDir, boolean forced, UncompressionTask task) {
        String strVersion = getCurrentVersion(context);
        String strInfoPath = strTridPath + "/" + strDir + "." + strVersion + ".info";
        File file = new File(strInfoPath);
        if (!file.exists()) {
            if (TriDContentsView.enableLog) {
                Log.d("extract", "extractPackage : " + strDir + " version : " + strVersion);
            }
            if (!unzipCommonResources(context, strDestPath, strDir, task)) {
                return;
            }

            // create info.
            byte [] data = new byte[8];
            try {
                FileOutputStream infoFile = new FileOutputStream(strInfoPath);
                BufferedOutputStream bufs = new BufferedOutputStream(infoFile, 8);
                bufs.write(data, 0, 8);
                bufs.flush();
                bufs.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", "can not copy common files.");
                return;
            }

        } else {
            Log.d("extract", "already exists.");
        }
    }

    /**
     * Returns this package's versionName, or "" when the package manager cannot find the package.
     */
    private static String getCurrentVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * First call creates the native engine at the given size and opens the start page; later calls
     * first deliver any pending device-lost recovery, then resize and send "CHANGE_VIEW_SIZE".
     * Returns at once when construction failed.
     */
    public void setViewSize(int surfaceWidth, int surfaceHeight) {
    	if (startPage == null) {
    		return;
    	}
    	// Recorded on every call, so the engine thread becomes whichever thread called most
    	// recently.
    	createdThreadID = Thread.currentThread().getId();
        if (interfacePointer == 0) {

            // deviceID and resolution are passed empty.
            interfacePointer = init(path, externalPath, surfaceWidth, surfaceHeight, "", "");
            if (!startPage.equals("")) {
                goToApp(startPage, argument);
            }
        } else {
            initFordeviceLostBody();
            setSize(interfacePointer, surfaceWidth, surfaceHeight);
            notifyMessage("CHANGE_VIEW_SIZE", "", false);
        }
    }

    /**
     * Does nothing before the engine exists. After the activity was destroyed it tears everything
     * down; otherwise it tells the engine "_DEVICE_LOST" with "true", to be answered with "false"
     * after the next setViewSize.
     */
    public void deviceLost() {
        if (interfacePointer != 0) {
            Log.d("log", "deviceLost");
        }
        else {
            return;
        }
        if (activityDestroyed) {
        	uninitAll();
        }
        else {
            notifyMessage("_DEVICE_LOST", "true", false);
        }
    }

    /**
     * Flags recovery only when an engine exists; the actual notification waits for setViewSize.
     */
    public void initFordeviceLost() {
        if (interfacePointer != 0) {
            initForDeviceLost = true;
        }
    }
    
    /**
     * true pauses all sounds and tells the engine it went to the background; false resumes the
     * sounds paused then and reports the return.
     */
    public void pause(boolean bActivityPause) {
        if (interfacePointer == 0) {
            return;
        }

        if (bActivityPause) {
            pauseAllSounds();
            notifyMessage(GOTOBACKGROUND_MSGTYPE, "true", false);
        }
        else {
            resumeAllSounds();
            notifyMessage(GOTOBACKGROUND_MSGTYPE, "false", false);
        }
    }

    /**
     * Without an argument the page is sent as is; with one, page "a.lua" and argument "x=1" become
     * "\"a.lua\" x=1".
     */
    public void goToApp(String page, String arg) {
        if(arg == null || arg.equals("")) {
            notifyMessage(GOTOURL_MSGTYPE, page, false);
        }
        else {
            notifyMessage(GOTOURL_MSGTYPE, "\"" + page + "\" " + arg, false);
        }
    }

    /**
     * One engine frame: queued messages first, then up to two socket packets, then the native run
     * step. A call from the wrong thread is only logged and still runs.
     */
    public void draw() {
    	
    	if (createdThreadID != Thread.currentThread().getId()) {
    		Log.d("error", "TriDBrowser.draw - can not run in other thread.");
    	}

        processNotifyMessages();
        processPacketData();

        run(interfacePointer);
    }

    /**
     * Touches go straight to the engine without queueing, whichever thread calls.
     */
    public void sendTouchMessage(int nAction, long param1, long param2) {
    	if (createdThreadID != Thread.currentThread().getId()) {
    		Log.d("error", "TriDBrowser.sendTouchMessage - can not run in other thread.");
    	}
        touchMessage(interfacePointer, nAction, param1, param2);
    }

    /**
     * On the engine thread the message goes straight to native notify and its result is returned.
     * From other threads it is queued for the next draw; with bRetValue the caller polls ten times
     * at 100 ms, so about one second, and gets 0 on timeout. Only one awaited type exists at a
     * time, because every queued message overwrites waitForNotifyReturn.
     */
    public int notifyMessage(String strMsgType, String strMsgData, boolean bRetValue) {

        if (strMsgType == null) {
            strMsgType = "";
        }
        if (strMsgData == null) {
            strMsgData = "";
        }
        
        if (createdThreadID != Thread.currentThread().getId()) {
            NotifyData aData = new NotifyData(strMsgType, strMsgData);
            synchronized(delayedNotifyVector) {
            	delayedNotifyVector.add(aData);
                hasNotifyMessage = true;
                if (bRetValue) {
                    waitForNotifyReturn = strMsgType;
                    notifyReturn = 0;
                }
                else {
                    waitForNotifyReturn = "";
                }
            }
            
            if (bRetValue) {
                int times = 0;
                // The loop ends once processNotifyMessages clears waitForNotifyReturn after
                // delivering the awaited type.
                while (!waitForNotifyReturn.equals("") && times < 10) {
                    try {
                        Log.d("notifyMessage", "wait return : " + waitForNotifyReturn);
                        Thread.sleep(100);
                        times += 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (waitForNotifyReturn.equals("")) {
                    return notifyReturn;
                }
                Log.e("notifyMessage", "can not get return : " + waitForNotifyReturn);
                // Cleared so a late delivery of this type is no longer treated as awaited.
                waitForNotifyReturn = "";
            }
            return 0;
        }

        return notify(interfacePointer, strMsgType, strMsgData);
    }

    /**
     * The unlocked flag check is a cheap early exit; messages are then moved to copiedDataList
     * under the lock and delivered outside it, so other threads can keep queueing while native
     * notify runs. Messages queued during delivery wait for the next frame.
     */
    private void processNotifyMessages() {
        if (!hasNotifyMessage)
            return;
        synchronized(delayedNotifyVector) {
            if (delayedNotifyVector.size() == 0)
                return;
        }

        synchronized(delayedNotifyVector) {
        	for(NotifyData aData:delayedNotifyVector) {
        		copiedDataList.add(aData);
            }
        	delayedNotifyVector.clear();
        	hasNotifyMessage = false;
        }

        for(NotifyData aData:copiedDataList) {
            // Called on the engine thread, notifyMessage forwards directly to native notify and
            // returns its result.
            int ret = notifyMessage(aData.msgType, aData.msgData, false);
            // The first delivered message of the awaited type supplies the result to the waiting
            // thread.
            if (waitForNotifyReturn.equals(aData.msgType)) {
                notifyReturn = ret;
                waitForNotifyReturn = "";
            }
        }
        copiedDataList.clear();
    }

    /**
     * Sets nowFinishing first so running transfers stop, releases the native engine and zeroes its
     * handle, releases every sound including the SoundPool, closes every socket and drops text
     * objects. A second call, such as the one from finalize, skips the native release because the
     * handle is already 0.
     */
    public void uninitAll() {
        
    	Log.d("TriDBrowser", "TriDBrowser - uninitAll start. " + this);
    	nowFinishing = true;

        if (interfacePointer != 0) {
            uninit(interfacePointer);
        }

        interfacePointer = 0;

        resetAllSounds();

        // Open sockets and their reader threads end with the engine.
        if (networkMap != null) {
            for (NetworkData network : networkMap.values()) {
                network.close();
            }
            networkMap.clear();
        }

        textPaint = null;
        textBitmap = null;
        textCanvas = null;
        tempBitmap = null;
        fontMap.clear();
        Log.d("TriDBrowser", "TriDBrowser - uninitAll ok. " + this);
	}

	@Override
	protected void finalize() throws Throwable {
        Log.d("TriDBrowser", "TriDBrowser - finalize");
		uninitAll();
		super.finalize();
	}

	/**
	 * Picks the resource directory: "<external storage>/<package>/resource/" when external use is
	 * requested and storage is mounted, otherwise "<files dir>/resource/". It creates the
	 * directory and writes a one-byte ".nomedia" file, which keeps the media scanner out of it.
	 */
	private void initPath(Context context, String rootPath, boolean useExternal) {
        path = rootPath;
        String packageName = context.getPackageName();

        String status = Environment.getExternalStorageState();

        boolean externalStorageAvailable = false;
        if (useExternal && Environment.MEDIA_MOUNTED.equals(status)) {
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable) {
            externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + packageName + "/resource/";
        } else {
            externalPath =  context.getFilesDir().getAbsolutePath() + "/resource/";
        }

        File newFolder = new File(externalPath);
        newFolder.mkdirs();

        byte [] data = new byte[1];

        FileOutputStream infoFile;
        try {
            infoFile = new FileOutputStream(externalPath + ".nomedia");
            BufferedOutputStream bufs = new BufferedOutputStream(infoFile, 1);
            bufs.write(data, 0, 1);
            bufs.flush();
            bufs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot: clears the flag before notifying, so each initFordeviceLost leads to at most one
     * "false" message.
     */
    private void initFordeviceLostBody() {
        if (initForDeviceLost) {
        	Log.d("initFordeviceLostBody", "initFordeviceLostBody");
            initForDeviceLost = false;
            notifyMessage("_DEVICE_LOST", "false", false);
        }
    }

    /**
     * Streams an APK asset in BUFFER-sized chunks to "<path>/<strDstName>"; any failure is logged
     * and the copy is skipped.
     */
    private void copyCommonResource(String strResName, String strDstName) {
        try {
            AssetManager asset = context.getAssets();
            InputStream is = asset.open(strResName);
            BufferedInputStream bis = new BufferedInputStream(is, BUFFER);

            String strNewPath = path + "/";
            Log.d("log", "copyCommonResource " + strNewPath + strDstName);

            byte [] pBuffer = new byte[BUFFER];
            FileOutputStream resFile = new FileOutputStream(strNewPath + strDstName);
            BufferedOutputStream bufs = new BufferedOutputStream(resFile, BUFFER);

            int count;
            while ((count = bis.read(pBuffer, 0, BUFFER)) != -1)
            {
                bufs.write(pBuffer, 0, count);
            }

            bufs.flush();
            bufs.close();
            resFile.close();

            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("error", "can not copy common files.");
            return;
        }
    }

    /**
     * 102400 bytes, shared by asset copies, unzipping and socket payload reads.
     */
    private final static int BUFFER = 1024 * 100;

    /**
     * Opens the asset twice: once as a stream to unzip and once as a descriptor whose length
     * serves as the progress total. openFd throws for assets stored compressed in the APK, which
     * makes this return false.
     */
    private static boolean unzipCommonResources(Context context, String path, String strEachPath, UncompressionTask task) {
        try {
            final AssetManager asset = context.getAssets();
            try (InputStream is = asset.open(strEachPath);
                 AssetFileDescriptor fd = asset.openFd(strEachPath)) {
                return unzipFile(is, path, strEachPath, fd.getLength(), task);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", "unzipCommonResources - can not unzip common files.");
            return false;
        }
    }
    
    /**
     * Extracts every entry under "<path>/<strEachPath>/" and reports progress as compressed bytes
     * done over fileSize in percent. Returns false on any exception, which may leave a partial
     * tree.
     */
    public static boolean unzipFile(InputStream is, String path, String strEachPath, float fileSize, UncompressionTask task) {
        try {
            
            // On devices with two or fewer processors, files under a top-level "android_low/"
            // directory replace same-named files at the top of the package.
            boolean bLowMem = Runtime.getRuntime().availableProcessors() <= 2;
        	ZipInputStream bis = new ZipInputStream(new BufferedInputStream(is, BUFFER));
            ZipEntry entry;

            HashMap<String, Integer> name2map = new HashMap<String, Integer>();

            long fCompressedSize = 0; 
            String strOutDir = path + "/";

            // With a null strEachPath entries go directly under path.
            if (strEachPath != null) {
                strOutDir += strEachPath + "/";
                new File(strOutDir).mkdirs();
            }

            while((entry = bis.getNextEntry()) != null) {

                if (TriDContentsView.enableLog) {
                    System.out.println("Extracting: " + entry);
                }
                String name = entry.getName();

                if (!entry.isDirectory()) {

                    // Progress counts compressed bytes of file entries, so 512000 of a
                    // 1024000-byte asset reports 50.
                    fCompressedSize += entry.getCompressedSize();

                    boolean bUseSmall = false;
                    // Walks every "/" in the entry name and creates each parent directory; prevPos
                    // ends just after the last slash.
                    int pos = name.indexOf("/");
                    int prevPos = 0;
                    while(pos != -1) {
                    	prevPos = pos+1;
                        String subDirName = name.substring(0, pos+1);
                        // Only the first path segment can match, because subDirName always starts
                        // at index 0.
                        if (bLowMem && subDirName.equalsIgnoreCase("android_low/")) {
                            bUseSmall = true;
                        }
                        File fileDir = new File(strOutDir + subDirName);
                        if (!fileDir.exists()) {
                            if (TriDContentsView.enableLog) {
                                System.out.println("mkdir: " + strOutDir + subDirName);
                            }
                            fileDir.mkdirs();
                        }
                        pos = name.indexOf("/",prevPos);
                    }
                    String realName = null;
                    if(bUseSmall) {
                    	// "android_low/img/a.png" is written as "a.png" at the top of the output
                    	// directory, and the name is remembered.
                    	realName = name.substring(prevPos, name.length());
                        name2map.put(realName, 1);
                        if (TriDContentsView.enableLog) {
                            Log.d("copyToTop", "copyToTop " + realName);
                        }
                    }
                    else {
                        // A top-level entry whose name was already written from "android_low/" is
                        // skipped, which works only when the low version comes earlier in the
                        // archive. Skipped entries report no progress.
                        Integer value = name2map.get(name);
                        if(value != null) {
                            if (TriDContentsView.enableLog) {
                                Log.d("copyToTop", "already use small " + name);
                            }
                            continue;
                        }
                    }
                    byte[] data = new byte[BUFFER];

                    String strFileName = strOutDir + name;
                    if(realName != null) strFileName = strOutDir + realName;
                    FileOutputStream resFile = new FileOutputStream(strFileName);
                    BufferedOutputStream bufs = new BufferedOutputStream(resFile, BUFFER);

                    int count;
                    // Reading the zip stream returns -1 at the end of the current entry, so this
                    // copies exactly one file.
                    while ((count = bis.read(data, 0, BUFFER)) != -1)
                    {
                        bufs.write(data, 0, count);
                    }

                    bufs.flush();
                    bufs.close();
                }
                else {
                    String strDir = strOutDir + name;
                    File fileDir = new File(strDir);
                    fileDir.mkdirs();
                }
                if (task != null) {
                	// Progress is reported after every extracted file or directory entry.
                	task.progress((int)(fCompressedSize*100.0f/fileSize));
                }
            }
            bis.close();
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.e("error", "unzipFile - can not unzip files.");
            return false;
        }
    }

    /**
     * Resolves and caches a typeface: "sans", "serif" and "monospace" (any case) are built-in
     * families with the requested style; a name containing "/" is loaded from that file; anything
     * else from the APK assets. A failed load falls back to sans-serif. The paint is then set to
     * that face, a size in pixels, antialiasing and left alignment.
     */
    public void setFont(String strFontFile, int size, int nFontStyle) {
        Typeface typeface = fontMap.get(strFontFile);
        if (typeface == null) {
            if (strFontFile.equalsIgnoreCase("sans")) {
                typeface = Typeface.create(Typeface.SANS_SERIF, nFontStyle);
            }
            else if (strFontFile.equalsIgnoreCase("serif")) {
                typeface = Typeface.create(Typeface.SERIF, nFontStyle);
            }
            else if (strFontFile.equalsIgnoreCase("monospace")) {
                typeface = Typeface.create(Typeface.MONOSPACE, nFontStyle);
            }
            else {
            	boolean existed = false;
                try {
                	if (strFontFile.indexOf("/") != -1) {
                		File f = new File(strFontFile);
                		// existed only feeds the error log, to tell a missing file from an
                		// unreadable one.
                		existed = f.exists();
                		typeface = Typeface.createFromFile(strFontFile);
                	}
                	else {
                		typeface = Typeface.createFromAsset(context.getAssets(), strFontFile);
                	}
                }
                catch (Exception e) {
					Log.e("setFont", "setFont error " + strFontFile + ", " + existed);
				}
                if(typeface == null) {
                	typeface = Typeface.create(Typeface.SANS_SERIF, nFontStyle);
                }
            }
            fontMap.put(strFontFile, typeface);
        }

        textPaint.setTypeface(typeface);
        textPaint.setTextSize(size);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }
    
    /**
     * Width is the measured advance rounded to nearest (41.6 gives 42); height is the font size
     * truncated, not the measured glyph height.
     */
    public void getStringSize(String str, int size[]) {
    	
    	float width = textPaint.measureText(str);
    	size[0] = (int)(width + 0.5f);
    	float height = textPaint.getTextSize();
    	size[1] = (int)(height);
    }

    /**
     * Replaces any earlier text bitmap with a fully transparent ARGB bitmap of the given size.
     */
    public void createTextBitmap(int width, int height) {
        textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        textCanvas = new Canvas(textBitmap);
        textBitmap.eraseColor(0);
    }
    
    /**
     * SRC mode overwrites the target pixels including alpha instead of blending, so color 0 clears
     * the rectangle to transparent.
     */
    public void fillRect(int left, int top, int right, int bottom, int color) {
    	
    	Paint paint = new Paint();
    	paint.setColor(color);
    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    	
    	textCanvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Treats (x, y) as the top-left of a line one font size tall and centres the glyph bounds in
     * it. With size 20 and bounds top -15, height 19: offset (20-19)*0.5 = 0.5, baseline y+15.5,
     * glyph top at y+0.5; subtracting bounds.left starts the ink at x.
     */
    public void drawText(String str, int x, int y, int color) {

    	Rect bounds = new Rect();
    	textPaint.getTextBounds(str, 0, str.length(), bounds);
    	float ascent = (textPaint.getTextSize()-bounds.height())*0.5f;
    	
    	textPaint.setColor(color);
    	textCanvas.drawText(str, x-bounds.left, y-bounds.top+ascent, textPaint);
    }

    /**
     * Copies the top-left width x height block with the bitmap's own width as row stride, so the
     * array needs stride*(height-1)+width entries.
     */
    public void getPixels(int width, int height, int[] pixelArray) {
        textBitmap.getPixels(pixelArray, 0, textBitmap.getWidth(), 0, 0, width, height);
    }

    /**
     * Builds an ARGB bitmap from the pixel ints and keeps it in tempBitmap, replacing the previous
     * one.
     */
    public void createTemporaryBitmap(int width, int height, int [] pixelArray) {
        tempBitmap = Bitmap.createBitmap(pixelArray, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Short WAV files (case-insensitive extension, not looping, not streamed) go to SoundPool and
     * get an id of SOUNDPOOL_START_ID or more, starting once loaded; "click.WAV" goes there,
     * "music.mp3" does not. Everything else gets a MediaPlayer that starts when async preparation
     * finishes. Errors are caught and the id is still returned.
     */
    public int playSound(String File, float fVolume, boolean bLoop, boolean bStream) {
        int aID = -1;

        boolean bPlayToSoundPool = false;
        if (!bStream && !bLoop && File != null && mSoundPool != null) {
            int pos = File.lastIndexOf(".");
            if(pos >= 0) {
                String ext = File.substring(pos+1, File.length());
                if (ext.equalsIgnoreCase("wav")) {
                    bPlayToSoundPool = true;
                }
            }
        }

        if (bPlayToSoundPool) {
            try {
                int curId = ++lastSoundID;
                int gId = curId + SOUNDPOOL_START_ID;
                aID = gId;
                int poolID = mSoundPool.load(File, 1);
                // Because the pool path requires bLoop to be false, pooled sounds always play
                // once.
                soundPoolDataMap.put(poolID, new SoundPoolData(fVolume, bLoop));
                soundPoolIDMap.put(gId, poolID);
                if (TriDContentsView.enableLog) {
                    Log.d("sound", "sound pool " + poolID + " | " + aID);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
        	MediaPlayer mediaPlayer;
            // Streamed and non-streamed files take the same MediaPlayer path here.
            if (bStream) {
                aID = ++lastSoundID;
                mediaPlayer = new MediaPlayer();
                soundMap.put(aID, mediaPlayer);

            } else {
                aID = ++lastSoundID;
                mediaPlayer = new MediaPlayer();
                soundMap.put(aID, mediaPlayer);
            }
            final MediaPlayer curPlayer = mediaPlayer;
            try {
                curPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                FileInputStream inputStream = new FileInputStream(File);
                FileDescriptor fd = inputStream.getFD();
                if(TriDContentsView.enableLog) {
                    Log.d("playSound", "playSound - " + File);
                }
                // Playing from a file descriptor keeps the data source tied to the file opened
                // above.
                curPlayer.setDataSource(fd);
                curPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                    }
                });
                curPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        			public void onCompletion(MediaPlayer player) {
        				// The finished player stays in soundMap, ready to be played again by id;
        				// resetSound and resetAllSounds release it.
        			}
        		});
                // Returning true marks the error handled, so no completion callback follows.
                curPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
    				public boolean onError(MediaPlayer player, int what, int extra) {
    					try {
    				        player.stop();
    				        player.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
    					return true;
    				}
    			});
                curPlayer.prepareAsync();
                // Looping and volume are applied while asynchronous preparation is still running.
                curPlayer.setLooping(bLoop);
                curPlayer.setVolume(fVolume, fVolume);
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return aID;
    }

    /**
     * Pooled sounds stop their latest stream. A playing MediaPlayer is paused and its position in
     * milliseconds returned, which playSoundByID can seek back to; a not-yet-playing one loses its
     * prepared listener so it will not start. Other cases return 0.
     */
    public int stopSound(int aID) {
        try {
            if (aID >= SOUNDPOOL_START_ID) {
                Integer poolID = soundPoolIDMap.get(aID);
                if (poolID != null) {
                    SoundPoolData data = soundPoolDataMap.get(poolID);
                    mSoundPool.stop(data != null ? data.streamID : poolID);
                } else {
                    Log.d("Warning", "stopSound - can not find soundPoolID.");
                }
            } else {
                final MediaPlayer curPlayer = soundMap.get(aID);
                if (curPlayer != null) {
                    if (curPlayer.isPlaying()) {
                        curPlayer.pause();
                        return curPlayer.getCurrentPosition();
                    } else {
                        curPlayer.setOnPreparedListener(null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Pooled sounds start a new stream with the stored settings; MediaPlayer sounds take the new
     * volume, seek to nTime milliseconds and start.
     */
    public void playSoundByID(int aID, float fVolume, int nTime) {
        try {
            if (aID >= SOUNDPOOL_START_ID) {
                Integer poolID = soundPoolIDMap.get(aID);
                if (poolID != null) {
                    SoundPoolData data = soundPoolDataMap.get(poolID);
                    if (data != null) {
                        data.streamID = mSoundPool.play(poolID, data.volume, data.volume, 1, data.loop, 1.0f);
                    } else {
                        Log.d("sound", "playSoundByID - not found. so default play." + poolID);
                        mSoundPool.play(poolID, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                } else {
                    Log.d("Warning", "playSoundByID - can not find soundPoolID.");
                }
            } else {
            	final MediaPlayer curPlayer = soundMap.get(aID);
            	if (curPlayer != null) {
            		if(TriDContentsView.enableLog) {
                        Log.d("playSound", "playSoundByID - " + aID);
                    }
            		curPlayer.setVolume(fVolume, fVolume);
            		curPlayer.seekTo(nTime);
            		curPlayer.start();
            	}
            	else {
            	    Log.d("Warning", "playSoundByID - can not find mediaPlayer, nor mediaPlayer is not playing.");
            	}
            }
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Id -1 sets the system music volume as a fraction of its maximum, truncated: maximum 15 and
     * 0.5 give 7. Pooled ids update the stored volume and the latest stream; unknown MediaPlayer
     * ids are ignored.
     */
    public void setVolume(int aID, float fVolume) {

        if (aID == -1) {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int curVolume = (int)(maxVolume * fVolume);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
            }
        } else {

            if (aID >= SOUNDPOOL_START_ID) {
                Integer poolID = soundPoolIDMap.get(aID);
                if (poolID != null) {
                    SoundPoolData data = soundPoolDataMap.get(poolID);
                    if (data != null) {
                        data.volume = fVolume;
                        mSoundPool.setVolume(data.streamID, data.volume, data.volume);
                    } else {
                        Log.d("sound", "setVolume - not found. so default set." + poolID);
                        mSoundPool.setVolume(poolID, fVolume, fVolume);
                    }
                } else {
                    Log.d("Warning", "setVolume - can not find soundPoolID.");
                }
            } else {
            	final MediaPlayer curPlayer = soundMap.get(aID);

            	if (curPlayer != null) {
            		curPlayer.setVolume(fVolume, fVolume);
            	}
            }
        }
    }
    
    /**
     * Frees one sound: pooled samples are unloaded and both pool maps lose the entry; a
     * MediaPlayer is released and removed from soundMap. Unknown ids only log or do nothing.
     */
    public void resetSound(int aID) {
        if (aID >= SOUNDPOOL_START_ID) {
            Integer poolID = soundPoolIDMap.get(aID);
            if (poolID != null) {
                SoundPoolData data = soundPoolDataMap.get(poolID);
                if (data != null) {
                    soundPoolDataMap.remove(poolID);
                }
                boolean result = mSoundPool.unload(poolID);
                if(!result) {
                    Log.d("Warning", "resetSound - error on mSoundPool.unload." + poolID);
                }
                else {
                    Log.d("sound", "resetSound - mSoundPool.unload." + poolID);
                }
                soundPoolIDMap.remove(aID);
            } else {
                Log.d("Warning", "resetSound - can not find soundPoolID.");
            }
        } else {
        	final MediaPlayer curPlayer = soundMap.get(aID);
            if(curPlayer != null) {
            	curPlayer.release();
            	soundMap.remove(aID);
            }
        }
    }
    
    /**
     * Releases every MediaPlayer and the SoundPool and empties all sound maps; each catch logs
     * instead of letting an error escape uninitAll.
     */
    private void resetAllSounds() {
    	try {
    		if(TriDContentsView.enableLog) {
    			Log.d("inform", "resetAllSounds - 1");
    		}
    		for(Integer soundID : soundMap.keySet()) {
    			final MediaPlayer mediaPlayer = soundMap.get(soundID);
    			if(mediaPlayer != null) {
    				mediaPlayer.release();
    			}
    		}
    		soundMap.clear();

	        if(mSoundPool != null) {
	        	mSoundPool.release();
	        }
	        // With the pool gone, later playSound calls route every file to MediaPlayer.
	        mSoundPool = null;

	        soundPoolIDMap.clear();
	        soundPoolDataMap.clear();
	        pausedSoundMap.clear();
	        if(TriDContentsView.enableLog) {
	        	Log.d("inform", "resetAllSounds - 2");
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    		Log.e("error", "resetAllSounds - [1].");
    	} catch(StackOverflowError e) {
    		Log.e("error", "resetAllSounds - [2]." + e);
    	} catch(Error e) {
    		Log.e("error", "resetAllSounds - [3]." + e);
    	} catch(Throwable e) {
    		Log.e("error", "resetAllSounds - [4].");
    	}
	}
	
	/**
	 * Pauses each playing MediaPlayer and records it; non-playing ones lose their prepared
	 * listener so a player still preparing will not start in the background. Pooled streams use
	 * SoundPool's own pause-all.
	 */
	private void pauseAllSounds() {
        try {
        	if(TriDContentsView.enableLog) {
        		Log.d("inform", "pauseAllSounds - 1");
        	}
        	
        	for(Integer soundID : soundMap.keySet()) {
        		final MediaPlayer mediaPlayer = soundMap.get(soundID);
        		if(mediaPlayer != null) {
        			if(TriDContentsView.enableLog) {
	        			Log.d("inform", "pause " + soundID);
	        		}
        			boolean bIsPlaying = false;
        			try {
        				// isPlaying can throw on a player in a bad state; the error is logged and
        				// the player treated as not playing.
        				bIsPlaying = mediaPlayer.isPlaying();
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    	    		Log.e("error", "mediaPlayer.isPlaying - [1].");
	    	    	} catch(StackOverflowError e) {
	    	    		Log.e("error", "mediaPlayer.isPlaying - [2]." + e);
	    	    	} catch(Error e) {
	    	    		Log.e("error", "mediaPlayer.isPlaying - [3]." + e);
	    	    	} catch(Throwable e) {
	    	    		Log.e("error", "mediaPlayer.isPlaying - [4].");
	    	    	}
	    			if (bIsPlaying) {
	    			    pausedSoundMap.put(soundID, soundID);
	    				mediaPlayer.pause();
	    			} else {
	    			    mediaPlayer.setOnPreparedListener(null);
	    			}
        		}
        	}
        	if (mSoundPool != null) {
    		    mSoundPool.autoPause();
    		}
        	if(TriDContentsView.enableLog) {
        		Log.d("inform", "pauseAllSounds - 2");
        	}
	    } catch(Exception e) {
	    	e.printStackTrace();
    		Log.e("error", "pauseAllSounds - [1].");
    	} catch(StackOverflowError e) {
    		Log.e("error", "pauseAllSounds - [2]." + e);
    	} catch(Error e) {
    		Log.e("error", "pauseAllSounds - [3]." + e);
    	} catch(Throwable e) {
    		Log.e("error", "pauseAllSounds - [4].");
    	}
	}
	
	/**
	 * Restarts only the players pauseAllSounds recorded, then forgets them; players that were
	 * still preparing stay silent until playSoundByID starts them.
	 */
	private void resumeAllSounds() {
        try {
        	if(TriDContentsView.enableLog) {
        		Log.d("inform", "resumeAllSounds - 1");
        	}
        	
        	for(Integer soundID : pausedSoundMap.keySet()) {
        		final MediaPlayer mediaPlayer = soundMap.get(soundID);
        		if(mediaPlayer != null) {
        			if(!mediaPlayer.isPlaying()) {
        				if(TriDContentsView.enableLog) {
	    					Log.d("inform", "resume " + soundID);
	    				}
        				mediaPlayer.start();
        			}
        		}
        	}
        	pausedSoundMap.clear();
        	if (mSoundPool != null) {
    		    mSoundPool.autoResume();
    		}
        	if(TriDContentsView.enableLog) {
        		Log.d("inform", "resumeAllSounds - 2");
        	}
		} catch(Exception e) {
			e.printStackTrace();
    		Log.e("error", "resumeAllSounds - [1].");
    	} catch(StackOverflowError e) {
    		Log.e("error", "resumeAllSounds - [2]." + e);
    	} catch(Error e) {
    		Log.e("error", "resumeAllSounds - [3]." + e);
    	} catch(Throwable e) {
    		Log.e("error", "resumeAllSounds - [4].");
    	}
	}

    /**
     * Handles engine requests that need Android: browser launch, hit-test switch, keyboard,
     * download progress and the APK path. The hit-test type, and keyboard types without
     * listenerToView, continue to notifyListener; anything else unanswered goes there too, and the
     * result is 0 when no listener is set.
     */
    public int notifyToAndroid(String msgType, String msgData) {
        if (msgType.equals(SHOWWEB_MSGTYPE)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(msgData));
            context.startActivity(intent);
            if (TriDContentsView.enableLog) {
                Log.d("notifyToAndroid", "SHOWWEB_MSGTYPE:" + msgData);
            }
            return 0;
        }
        else if (msgType.equals(CHECKHITTEST_MSGTYPE)) {
            if (TriDContentsView.enableLog) {
                Log.d("notifyToAndroid", "CHECKHITTEST_MSGTYPE:" + msgData);
            }
            // Any value other than "true" turns hit testing off.
            checkHitTest = msgData.equals("true");
        }
        else if(listenerToView != null && (msgType.equals(SHOWKEYBOARD_MSGTYPE) || msgType.equals(HIDEKEYBOARD_MSGTYPE)))  {
        	return listenerToView.onNotify(msgType, msgData);
        }
        else if (msgType.equals(DOWNLOAD_SIZE_MSGTYPE)) {

			synchronized(downloadDataMap) {
				DownloadSize downloadSize = downloadDataMap.get(msgData);
				if (downloadSize != null) {
					// Progress is cut to int, so sizes above 2147483647 bytes wrap; -1 means no
					// transfer is running for that exact URL string.
					return (int)downloadSize.curSize;
				}
			}
        	return -1;
        }
        else if (msgType.equals(DOWNLOAD_FULLSIZE_MSGTYPE)) {

			synchronized(downloadDataMap) {
				DownloadSize downloadSize = downloadDataMap.get(msgData);
				if (downloadSize != null) {
					return (int)downloadSize.fullSize;
				}
			}
        	return -1;
        }
        else if(msgType.equals(GET_MY_DIR_MSGTYPE)) {
        	ApplicationInfo info = context.getApplicationInfo();
            // Called on the engine thread this reaches native notify directly, inside the engine's
            // own call.
            notifyMessage("_SET_MY_DIR", info.sourceDir, false);
        	return 0;
        }

        if (notifyListener != null) {
        	int nRet = notifyListener.onNotify(msgType, msgData);
    		return nRet;
        }

		Log.d("notifyToAndroid", "no listener");
		return 0;
    }

    /**
     * Downloads with a plain HttpClient into "<sfileName>.tmp" and renames it when finished.
     * Returns 0 on success and -1 on a non-200 status or any exception.
     */
    public static int downloadFile(String urlAddress, String sfileName) {
        HttpResponse response;
        InputStream instream;
        int nRet = -1;
        BufferedOutputStream bufferout = null;
        try {
        	Uri uri = Uri.parse(urlAddress);
        	// The multi-argument URI constructor quotes illegal characters, so a space becomes
        	// "%20".
        	URI url = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQuery(), uri.getFragment());
        	urlAddress = url.toString();
        	if (TriDContentsView.enableLog) {
        		Log.d("downloadFile", "downloadFile - " + urlAddress);
        	}
            HttpClient httpclient = new DefaultHttpClient();
            response = httpclient.execute(new HttpGet(urlAddress));
            int nStatusCode = response.getStatusLine().getStatusCode();
            if (nStatusCode != 200) {
            	Log.d("TriDBrowser", "downloadFile - " + urlAddress + "[" + nStatusCode + "]");
                return -1;
            }
            if (TriDContentsView.enableLog) {
            	Log.d("downloadFile", "downloadFile - " + urlAddress + "[" + nStatusCode + "]");
            }
            instream = response.getEntity().getContent();

            String tempFile = sfileName + ".tmp";

            bufferout = new BufferedOutputStream(new FileOutputStream(tempFile),
                    32 * 1024);
            byte[] buffer = new byte[32 * 1024];
            int readBytes = 0;
            if(TriDContentsView.enableLog) {
                Log.d("downloadFile", "BufferedOutputStream - " + urlAddress);
            }
            while ((readBytes = instream.read(buffer, 0, buffer.length)) > 0) {
            	bufferout.write(buffer, 0, readBytes);
            }
            bufferout.close();
            bufferout = null;
            instream.close();
            File file = new File(tempFile);
            file.renameTo(new File(sfileName));
            if (TriDContentsView.enableLog) {
            	Log.d("downloadFile", "complete - " + urlAddress);
            }
            nRet = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferout != null) {
                try {
                    bufferout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return nRet;
    }

    /**
     * Downloads with HttpURLConnection while publishing progress in downloadDataMap under the
     * caller's url. Data goes to a temp name with a millisecond suffix, so two downloads of one
     * target do not share a temp file. Returns 0 on success, or -1 on a non-200 status, an
     * exception, or a stop through nowFinishing, which deletes the temp file.
     */
    public int getHttpFile(String url, String fileName) {
        FileOutputStream fileOutStream;
        String tempFile = null;
        BufferedOutputStream bufferout = null;
        try {
            DownloadSize downloadSize = null;
        	Uri uri = Uri.parse(url);
        	URI uriC = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQuery(), uri.getFragment());
        	String src = uriC.toString();
        	// Normalization only changes what is requested and logged; the progress map keeps the
        	// original string.
        	if (!src.equals(url)) {
        		if (TriDContentsView.enableLog) {
        			Log.d("log", "getHttpFile - " + src);
        		}
        	}

            URL theUrl = new URL(src);
            HttpURLConnection uc = (HttpURLConnection) theUrl.openConnection();
            int responseCode = uc.getResponseCode();
            if (responseCode != 200) {
            	Log.d("TriDBrowser", "getHttpFile - " + src + "[" + responseCode + "]");
            	uc.disconnect();
            	return -1;
            }
            downloadSize = new DownloadSize();
            downloadSize.fullSize = uc.getContentLength();
            synchronized (downloadDataMap) {
                downloadDataMap.put(url, downloadSize);
            }
            InputStream is = new BufferedInputStream(uc.getInputStream());

            tempFile = fileName + ".tmp" + System.currentTimeMillis();
            fileOutStream = new FileOutputStream(tempFile);
            bufferout = new BufferedOutputStream(fileOutStream,
                    32 * 1024);
            byte[] buffer = new byte[32 * 1024];
            int readBytes = 0;
            int total = 0;
            // nowFinishing is checked before each read, so teardown stops the download within one
            // chunk.
            while (!nowFinishing && (readBytes = is.read(buffer, 0, buffer.length)) > 0) {
            	int read = readBytes;
            	downloadSize.curSize += readBytes;
                bufferout.write(buffer, 0, readBytes);
                total += read;
            }
            bufferout.close();
            bufferout = null;
            is.close();
            uc.disconnect();
            synchronized (downloadDataMap) {
                downloadDataMap.remove(url);
            }

            if (nowFinishing) {
    			Log.d("TriDBrowser", "getHttpFile - now finishing : " + src + " : " + total + " : " + new File(tempFile).delete());
    			return -1;
    		}
            else {
            	File file = new File(tempFile);
            	file.renameTo(new File(fileName));
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (downloadDataMap) {
                downloadDataMap.remove(url);
            }
        } finally {
            if (bufferout != null) {
                try {
                    bufferout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Posts data and returns the response body, or null on error. With a file path it sends
     * multipart form data: a field named strData holding data, then the file as "file1". Without
     * one it sends a form-encoded body "strData=data", or data alone when strData is "", with no
     * encoding applied here. nowFinishing aborts either way with null.
     */
    public String sendHttpData(String urlAddress, String data, int nTimeOut, String strFilePath,  String strFileName, String strData) {
        HttpClient httpclient;
        if(httpsFactory != null) {
            httpclient = httpsFactory.createHttpClient(urlAddress);
        }
        else {
        	httpclient = new DefaultHttpClient();
        }
        String result = null;
        InputStream instream;
        // Ten seconds unless a positive timeout is given; only the HttpClient receives it, and the
        // multipart path opens its own HttpURLConnection.
        int timeout = 10000;
        if(nTimeOut > 0) {
            timeout = nTimeOut;
        }

        try {
            HttpParams httpParameters = httpclient.getParams();

            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);

            if (TriDContentsView.enableLog) {
                Log.d("sendHttpData", "sendHttpData1 - " + urlAddress);
            }
            if(!strFilePath.equals("")) {
            	File aFile = new File(strFilePath);
            	if(!aFile.exists()) {
            		Log.e("error", "sendHttpData - no file data.." + strFilePath);
                    return null;
            	}

            	HttpURLConnection conn= (HttpURLConnection) new URL(urlAddress).openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                String BOUNDARY = "_pup_Xu02=$";
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);

                DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
                ds.writeBytes("--" + BOUNDARY + "\r\n");
                ds.writeBytes("Content-Disposition: form-data; name=\"" + strData + "\"\r\n\r\n");
                ds.writeBytes(data + "\r\n");
                ds.writeBytes("--" + BOUNDARY + "\r\n");

                ds.writeBytes("Content-Disposition: form-data; name=\"" + "file1" + "\"; filename=\"" + strFileName + "\"\r\n");
                ds.writeBytes("Content-Type: application/octet-stream" + "\r\n\r\n");

                FileInputStream fStream = new FileInputStream(aFile);

                // Chunks follow available(), capped at 32 KB: a 70000-byte file goes as 32768,
                // 32768 and 4464 bytes, then a zero-length read ends the loop.
                int lenBuff = Math.min(fStream.available(), 32*1024);
                byte [] buffer = new byte[lenBuff];
                int len = fStream.read(buffer, 0, lenBuff);
                while (len > 0 && !nowFinishing) {
                	ds.write(buffer, 0, len);
                	lenBuff = Math.min(fStream.available(), 32*1024);
                	buffer = new byte[lenBuff];
                	len = fStream.read(buffer, 0, lenBuff);
                }
                fStream.close();
                
                if (nowFinishing) {
        			Log.d("TriDBrowser", "sendHttpData - now finishing1 : " + urlAddress);
                    return null;
        		}

                ds.writeBytes("\r\n");
                ds.writeBytes("--" + BOUNDARY + "--" + "\r\n");
                ds.flush();
                instream = conn.getInputStream();
            }
            else {
                HttpPost httppost = new HttpPost(urlAddress);
                httppost.setHeader("Content-type",
                        "application/x-www-form-urlencoded");
                String strSendData = data;
                if(!strData.equals("")) {
                	strSendData = strData + "=" + data;
                }
                StringEntity entity = new StringEntity(strSendData);
                httppost.setEntity(entity);

                HttpResponse response = httpclient.execute(httppost);
                int nStatusCode = response.getStatusLine().getStatusCode();
                if (nStatusCode != 200) {
                	Log.d("log", "sendHttpData - " + urlAddress + "[" + nStatusCode + "]");
                    return null;
                }
                instream = response.getEntity().getContent();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    instream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so a body "a\nb" comes back as "ab".
            while (!nowFinishing && (line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            
            if (nowFinishing) {
    			Log.d("TriDBrowser", "sendHttpData - now finishing2 : " + urlAddress);
                return null;
    		}
            result = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads only the header; a file that cannot be decoded leaves -1 in both sizes.
     */
    public static void getImageSize(String path, int size[]) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        size[0] = opts.outWidth;
        size[1] = opts.outHeight;
    }

    /**
     * Decodes the full image into the array with its width as row stride, so the array needs
     * width*height entries. Returns 1 when the bitmap has an alpha channel, 0 otherwise.
     */
    public static int getImagePixels(String path, int[] pixelArray) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        bitmap.getPixels(pixelArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // return value is valid bit for alpha.
        if(bitmap.hasAlpha()) {
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Saves the window's drawing cache as PNG or JPG, chosen by extension in any case ("jpeg" is
     * refused); the context must be an Activity. A positive size crops a region whose y is
     * measured from the content top; otherwise the whole window below the top bar is saved.
     */
    public boolean captureScreen(int nX, int nY, int nWidth, int nHeight, String strFile, int nQuality) {
        int pos = strFile.lastIndexOf(".");
        if(pos == -1) {
            Log.e("error", "captureScreen - invalid file name.");
            return false;
        }
        boolean isOK = true;
        //jpg or png
        String ext = strFile.substring(pos+1, strFile.length()).toLowerCase();
        boolean isPNG = ext.equals("png");
        boolean isJPG = ext.equals("jpg");

        if(!isPNG && !isJPG) {
            Log.e("error", "captureScreen - only support for png or jpg.");
            return false;
        }
        View decorView = ((Activity)context).getWindow().getDecorView();

        Rect rect = new Rect();
        Window window = ((Activity)context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int contentViewTop = 
                window.findViewById(android.R.id.content).getTop();
        Rect contentRect = new Rect();
        window.findViewById(android.R.id.content).getWindowVisibleDisplayFrame(contentRect);
        // The content view's top is the bar height; when it is 0, the status bar height from the
        // visible frame is used instead.
        int titleBarHeight= contentViewTop;
        if(titleBarHeight == 0 && statusBarHeight > 0) {
        	titleBarHeight = statusBarHeight;
        }
        if (TriDContentsView.enableLog) {
        	Log.d("captureScreen", "statusBarHeight = " + statusBarHeight + " full BarHeight = " + titleBarHeight + " rect = " + contentRect);
        }

        decorView.setDrawingCacheEnabled(true);
        Bitmap bitmap = decorView.getDrawingCache();

        if(nWidth > 0 && nHeight > 0) {
        	if(nX < 0) nX = 0;
        	if(nY < 0) nY = 0;
        	// y moves below the bar, then the size is clamped: on a 1080x1920 cache with a
        	// 72-pixel bar, a request of (0, 0, 1080, 1920) becomes y 72 and height 1848.
        	nY += titleBarHeight;
            if(nX + nWidth > bitmap.getWidth()) nWidth = bitmap.getWidth() - nX;
            if(nY + nHeight > bitmap.getHeight()) nHeight = bitmap.getHeight() - nY;
            if(nWidth <= 0 || nHeight <=0) {
                Log.e("error", "captureScreen - out of range.");
                return false;
            }
            bitmap = Bitmap.createBitmap(bitmap, nX, nY, nWidth, nHeight);
        } else if(titleBarHeight > 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, titleBarHeight, bitmap.getWidth(), bitmap.getHeight() - titleBarHeight);
        }

        try {
            File aFile = new File(strFile);
            aFile.createNewFile();
            OutputStream fOut = new FileOutputStream(aFile);
            if(isPNG) {
                // PNG is lossless, so quality is fixed at 100; JPG uses nQuality, or 90 when it is
                // 0 or less.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            }
            else if(isJPG) {
                int nOp = nQuality;
                if (nQuality <= 0) {
                    nOp = 90;
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, nOp, fOut);
            }
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            isOK = false;
        }

        // Turned off again after writing so the view stops keeping its drawing cache.
        decorView.setDrawingCacheEnabled(false);
        return isOK;
    }
    
    /**
     * Stores the area as left, top, right, bottom; a second call with the same id replaces the
     * first.
     */
    public void setGUIRectForHitTest(int nID, int nX, int nY, int nWidth, int nHeight) {
        guiRectsForHitTest.put(nID, new Rect(nX, nY, nX+nWidth, nY+nHeight));
    }
    
    public void resetGUIRectForHitTest(int nID) {
        if(guiRectsForHitTest.get(nID) != null) {
            guiRectsForHitTest.remove(nID);
        }
    }

    /**
     * Off: every point hits. On with no areas: nothing hits. Otherwise a point hits if any area
     * contains it; right and bottom are exclusive, so Rect(10,10,60,30) contains (59,29) but not
     * (60,30).
     */
    public boolean checkHitTest(int x, int y) {
        boolean bRet = false;
        if (!checkHitTest) {
            return true;
        }
        synchronized(guiRectsForHitTest) {
            if (guiRectsForHitTest.size() == 0) {
                return false;
            }
            for(Integer nKey : guiRectsForHitTest.keySet()) {
                Rect rect = guiRectsForHitTest.get(nKey);
                if (rect.contains(x, y)) {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    /**
     * INFO_SYSTEM returns seven tab-separated fields: SDK level, model, language, package, device
     * id (always " "), version name and processor count, with empty fields replaced by " " so none
     * is blank. INFO_ACCOUNT reads strKey from private preferences named after the package, ""
     * when absent; other kinds return "".
     */
    public String getSystemInfo(int nInfoType, String strKey) {
    	if(nInfoType == INFO_SYSTEM) {
	    	String model = Build.MODEL;
	        if(model.equals("")) {
	        	model = " ";
	        }
            String language = Locale.getDefault().getLanguage();
            if(language.equals("")) {
                language = " ";
            }
	    	String deviceID = " ";
	    	String packageName = context.getPackageName();
	    	if(packageName.equals("")) {
	        	packageName = " ";
	        }
	    	String version = getCurrentVersion(context);
	    	if(version.equals("")) {
	        	version = " ";
	        }
	    	String processors = String.valueOf(Runtime.getRuntime().availableProcessors());
	    	if(processors.equals("")) {
	    		processors = " ";
	    	}
	    	
	    	String strRet = Build.VERSION.SDK_INT + "\t" + model + "\t" + language + "\t" + packageName + "\t" + deviceID + "\t" + version + "\t" + processors;
	    	return strRet;
    	}
    	else if(nInfoType == INFO_ACCOUNT) {
    		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
    		String strRet = pref.getString(strKey, "");
    		return strRet;
    	}
    	return "";
    }
    
    /**
     * Only INFO_ACCOUNT writes: an empty value removes the key, any other value is stored, and
     * commit writes synchronously.
     */
    public void setSystemInfo(int nInfoType, String strKey, String strVal) {
    	if(nInfoType == INFO_ACCOUNT) {
    		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
    		SharedPreferences.Editor editor = pref.edit();
    		if(strVal.equals("")) {
    			editor.remove(strKey);
    		}
    		else {
    			editor.putString(strKey, strVal);
    		}
    		editor.commit();
    	}
    }

    /**
     * Connects before an id is issued, so a failure returns -1 without using one; successful ids
     * count up from 1.
     */
    public int openSocket(int baseID1, int baseID2, String strServerIP, int nPort, int nMSTimeout) {
        NetworkData network = new NetworkData(baseID1, baseID2);
        int aNetID = -1;
        if (network.connect(strServerIP, nPort, nMSTimeout)) {
            aNetID = ++lastNetworkID;
            networkMap.put(aNetID, network);
        } else {
            Log.e("openSocket", "openSocket - error");
        }

        return aNetID;
    }

    /**
     * Returns nLen when written, -1 for an unknown id or a failed write.
     */
    public int sendPacket(int aNetID, int nLen, byte[] data) {
        NetworkData network = networkMap.get(aNetID);
        if (network != null) {
            return network.sendPacket(nLen, data) ? nLen : -1;
        }
        return -1;
    }

    /**
     * Hands one frame to the engine; size -1 with null data tells it the connection ended.
     */
    public void recvPacketData(int baseID1, int baseID2, int size, byte[] data) {
        recvPacket(interfacePointer, baseID1, baseID2, size, data);
    }

    /**
     * Delivers at most two queued frames per frame of drawing, oldest first; while no socket is
     * registered, queued frames stay in the queue.
     */
    private void processPacketData() {
        if (!hasPacketMessage || networkMap.size() == 0) {
            return;
        }

        synchronized(delayedPacketVector) {
            if (delayedPacketVector.size() == 0) {
                return;
            }
        }
        Vector<PacketData> copyPacketVector = new Vector<PacketData>();
        
        synchronized(delayedPacketVector) {
            PacketData packet;
        	packet = delayedPacketVector.remove(0);
            // The copy shares the payload array with the queued packet.
            copyPacketVector.add(new PacketData(packet.baseID1, packet.baseID2, packet.size, packet.data));
            if (delayedPacketVector.size() > 0) {
            	packet = delayedPacketVector.remove(0);
                copyPacketVector.add(new PacketData(packet.baseID1, packet.baseID2, packet.size, packet.data));
            }
            
            // The flag stays true while frames remain, so the next draw keeps draining.
            hasPacketMessage = (delayedPacketVector.size() > 0);
        }

        for(PacketData packet:copyPacketVector) {
            recvPacketData(packet.baseID1, packet.baseID2, packet.size, packet.data);
        }
        copyPacketVector.clear();
    }

    /**
     * Closes the socket and forgets its id; the end marker its reader thread queues may still
     * reach the engine later.
     */
    public void closeSocket(int aNetID) {
        NetworkData network = networkMap.get(aNetID);
        if (network != null) {
            network.close();
            networkMap.remove(aNetID);
        } else {
            Log.e("log", "closeSocket : not found." + aNetID);
        }
    }

	/**
	 * Creates the engine at the given surface size and returns its handle, which the other
	 * instance native methods take as obj.
	 */
	private native long init(String apkPath, String docPath, int w, int h, String deviceID, String resolution);

    private native void setSize(long obj, int width, int height);

	private native void run(long obj);

	private native void uninit(long obj);

	private native void touchMessage(long obj, int nActionID, long param1, long param2);

	private native int notify(long obj, String key, String value);

    private native void recvPacket(long obj, int baseID1, int baseID2, int length, byte[] data);
	
	/**
	 * Engine version, callable without an instance.
	 */
	public native static int getVersion();
}
