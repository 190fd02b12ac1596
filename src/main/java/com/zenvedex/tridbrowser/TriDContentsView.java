package com.zenvedex.tridbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/** GLSurfaceView 를 상속받은 클래스. 이것을 이용해서 app 을 보여준다 */
public class TriDContentsView extends GLSurfaceView {

    /** TAG 문자열. 로깅에 사용됨 */
    private static String TAG = "TriDContentsView";

    /** debug 정보 log 를 남길 것인지 여부 */
    private static final boolean DEBUG = false;

    /** 로그를 남길것인지 여부 */
    public static boolean enableLog = true;

    /** 이 client 의 engine API 를 사용하는 object */
    private TriDBrowser engineAPI = null;

    /** sensor 이벤트 발생 최소 간격 시간 ms */
    private static final long SENSOR_CHECK_TIME = 30L;

    /** 중력 가속도 */
    private static final float GRAVITY = -9.81F;

    /** 가속도 변화값의 절대 값이 이 숫자 이상이면 이벤트 발행 */
    private static final float SENSOR_THRESHOLD = 0.03f;

    /** 센서 관리 object. 가속도 센서 발동 관리용 */
    private SensorManager sensorManager = null;

    /** 가속도 리스너. 가속도 센서가 발동 되는지 여부 관리용 */
    private AccelerationListener accelerationListener = null;

    /** 가속도 센서 관리용 object */
    private Sensor accelerationSensor = null;

    /** 이전번 센서 호출시간. 시작은 -1 로 세팅 */
    private long lastUpdateForAccelerationSensor = -1L;

    /** 가속도 센서 실시간 내부 변화량 */
    private float accelerationX = 0.0f, accelerationY = 0.0f, accelerationZ = 0.0f;

    /** 이 client 의 단말이 기본 portrait 인지 여부 */
    private boolean defaultPortrait = true;

    /**
     * 가속도 센서 리스너 내부 class.
     * */
    private class AccelerationListener implements SensorEventListener {

        /** 센서의 accuracy 변화 발동한 경우에 대한 대응용. 별도 기능은 없으나 override 해야 해서 넣음 */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        /**
         * 가속도 센서 내부값이 변경된 경우 호출됨
         * @param sensorEvent 실제 변경된 센서 값
         * */
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // 마지막 센서 발동이 이전 발동으로 부터 SENSOR_CHECK_TIME(ms) 이하이면 무시
            long currentTime = System.currentTimeMillis();
            // The start value of -1 makes the first event always pass. Events less than 30 ms
            // apart are dropped.
            long delta = currentTime - lastUpdateForAccelerationSensor;
            if( delta > SENSOR_CHECK_TIME ) { // 짧은 시간내에 많이 발동되는거 방지용.
                // The timestamp advances only for events that pass the 30 ms gate. On a
                // natural-landscape device, x takes values[1] and y takes -values[0], a 90-degree
                // turn that gives the engine portrait-style axes.
                lastUpdateForAccelerationSensor = currentTime;

                // 기본 방향이 landscape 면 x 값으로 센서의 y 값을 사용
                float x = defaultPortrait ? sensorEvent.values[0] : sensorEvent.values[1];

                // 기본 방향이 landscape 면 y 값으로 센서의 x 값을 부호를 바꿔 사용
                float y = defaultPortrait ? sensorEvent.values[1] : -sensorEvent.values[0];

                // z 값은 그대로 사용
                float z = sensorEvent.values[2];

                // 이전 상태와 비교해서 가속도 값의 변경 폭이 SENSOR_THRESHOLD 이상이면 이벤트 발행
                if( !(Math.abs(accelerationX - x) < SENSOR_THRESHOLD &&
                        Math.abs(accelerationY - y) < SENSOR_THRESHOLD &&
                        Math.abs(accelerationZ - z) < SENSOR_THRESHOLD) ) {

                    // 실제 값 내부 변수에 기록
                    accelerationX = x;
                    // Stored values change only when an event is sent, so the 0.03 threshold is
                    // measured against the last reported reading. Drift of 0.01 per event is
                    // reported once it adds up to 0.03.
                    accelerationY = y;
                    accelerationZ = z;

                    // 중력 가속도로 나누어 정규화 해서 사용함.
                    final String msgData =
                            Float.toString(x / GRAVITY) + " " +
                                    Float.toString(y / GRAVITY) + " " +
                                    Float.toString(z / GRAVITY);

                    // 가속도 값을 engine 으로 전달
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // queueEvent runs this on the GL thread, not the sensor callback
                            // thread. The message is the three values divided by -9.81 and joined
                            // by spaces; a flat device with z near 9.81 reports about -1.0 for z.
                            TriDContentsView.this.notify("_SENSOR_ACCELERATION", msgData, false);
                        }
                    });
                }

            } // end if (delta > 30)

        } // end function onSensorChanged

    } // end class AccelerationListener

    /** invalid 한 pointer id 값을 상수화 */
    private static final int INVALID_POINTER_ID = -1;

    /** 현재 touch 되고 있는 pointer 의 id. 최초 invalid 한 pointer id 값을 세팅 */
    private int mActivePointerId = INVALID_POINTER_ID;

    /** 두개이상의 손가락이 touch 된 경우, 두 손가락 사이의 처음 상태 거리 */
    private float initialDistance = -1.0f;

    /** 두개이상의 손가락이 touch 된 경우, 두 손가락 사이의 이전 상태 거리 */
    private float prevDistance = -1.0f;

    /** 두개이상의 손가락이 touch 되고 있는지 여부 */
    private boolean multipleTouched = false;

    /** pointer id 별 마지막 touch 좌표를 (short 크기의 x 값, short 크기의 y 값)의 형태로 저장하기 위한 map */
    private HashMap<Integer, Integer> touchMap = new HashMap<Integer, Integer>();

    /** windows 의 message 중, mouse left button down 에 해당되는 값 */
    private static final int WM_LBUTTONDOWN = 0x0201;

    /** windows 의 message 중, mouse move 에 해당되는 값 */
    private static final int WM_MOUSEMOVE = 0x0200;

    /** windows 의 message 중, mouse wheel 에 해당되는 값 */
    private static final int WM_MOUSEWHEEL = 0x020A;

    /** windows 의 message 중, mouse left button up 에 해당되는 값 */
    private static final int WM_LBUTTONUP = 0x0202;

    /** windows 의 message 중, key down 에 해당되는 값 */
    private static final int WM_KEYDOWN = 0x0100;

    /** windows 의 message 중, IME composition end 에 해당되는 값 */
    private static final int WM_IME_ENDCOMPOSITION = 0x010E;

    /** touch 시작 사용자 정의 message */
    private static final int WM_USER_TOUCHES_BEGAN = 1025;

    /** touch 이동 사용자 정의 message */
    private static final int WM_USER_TOUCHES_MOVED = 1026;

    /** touch 종료 사용자 정의 message */
    private static final int WM_USER_TOUCHES_ENDED = 1027;

    /** windows 의 wParam 중, mouse left button 에 해당되는 값 */
    private static final long MK_LBUTTON = 0x0001;

    /** windows 의 wParam 중, mouse middle button 에 해당되는 값 */
    private static final long MK_MBUTTON = 0x0010;

    /** windows 의 message 중, key down 중 백스페이스 키에 해당되는 값 */
    private static final int VK_BACK = 0x0008;

    /** windows 의 message 중, key down 중 리턴 키에 해당되는 값 */
    private static final int VK_RETURN = 0x0D;

    /** windows 의 wheel delta  값 (120단위의 값) */
    private static final float WHEEL_DELTA = 120.0f;

    /** 사용자의 touch 입력 좌표 설정 값. false 일 경우 절대좌표, true면 상대좌표 */
    public boolean useRelativeCoord = true;

    /** OpenGL rendering 에 사용하는 renderer */
    private Renderer myRenderer = null;

    /** 이 GLSurfaceView 에 adding 된 edit box 가 이미 처리된 상태인지 여부 */
    private boolean editBoxAdded = false;

    /** 키보드 활성화 처리 후, 설정된 edit box 에 맨 처음 들어가는 문자열 */
    private String reservedInitText = "";

    /** 사용자가 text 입력시 사용할 EditBox object */
    public EditText editBox = null;

    /** EditBox 를 추가하는 handler */
    private Handler addEditBoxHandler = null;

    /** 코드상에서 Keyboard 를 활성화(show) 하는 handler */
    private Handler showHandler = null;

    /** 코드상에서 Keyboard 를 비활성화(hide) 하는 handler */
    private Handler hideHandler = null;

    /** false 이면 pause 되어도 OpenGL context 를 유지하고 render 만 멈춤 */
    private boolean enableGLPause = true;

    /** 키보드 비활성화 막을 것인지 여부. 다른 popup 이 생길 때 true 로 설정하고 끝날때 false 로 설정해야 함 */
    boolean blockHideKeyboard = false;

    /**
     * class constructor. 이것을 호출해서 GLSurfaceView 를 생성한다.
     * @param context UI-thread 의 Activity object.
     * @param tridDir assets 에서 풀어 놓을 app package 폴더 이름. null 이나 빈 문자열이면 풀지 않는다
     * @param startFile 시작 page (tridDir 이 있으면 그 안의 파일 이름)
     * @param argument 시작 page 에 넘길 인자 문자열
     * @param pOnNotifySystemListener engine 에서 전달되는 메세지를 받을 OnNotifyListener object
     * @param useExternal 외부 저장소를 engine 의 resource 경로로 쓸 것인지 여부
     * @param useTransparent 필요하다면 EGL 을 투명하게 만들수 있는 옵션 설정
     * @param enableGLPause false 일때는 Pause 될지라도 OpenGL context 를 유지한다
     * @param pHttpsClientFactory HttpsClientFactory object.
     * @param iSampling EGL config 선택시 요구하는 sampling 값.
     * @param noEditBox EditBox 를 붙일 것인지 결정해주는 flag. noEditBox 가 true 면 EditBox 를 붙이지 않고 그렇지 않은 경우에는 EditBox 를 붙임
     * */
    public TriDContentsView(final Context context, String tridDir, String startFile, String argument,
                            OnNotifyListener pOnNotifySystemListener, boolean useExternal, boolean useTransparent,
                            boolean enableGLPause, HttpsClientFactory pHttpsClientFactory, int iSampling, boolean noEditBox) {

        super(context);

        // pause 시 OpenGL 처리 방식을 결정하는 flag
        this.enableGLPause = enableGLPause;

        // 키보드 show/hide 요청 처리용 listener 생성
        OnNotifyListener pOnNotifyListener = new OnNotifyListener() {

            /**
             * 전달되는 메세지의 종류에 따라 키보드를 활성화/비활성화 한다.
             * @param msg 전달된 메세지
             * @param value message 에 포함된 값
             * @return 항상 0.
             * **/
            @Override
            public int onNotify(String msg, String value) {
                // The value becomes the edit box's first text. It is kept even when showHandler is
                // null, as with noEditBox.
                if(msg.equals("_SHOW_KEYBOARD")) {
                    reservedInitText = value;
                    if(showHandler != null) {
                        showHandler.sendMessage(showHandler.obtainMessage());
                    }
                } else if(msg.equals("_HIDE_KEYBOARD")) {
                    // Hide requests are ignored while blockHideKeyboard is true.
                    if(!blockHideKeyboard) {
                        hideKeyboard();
                    }
                }
                return 0;
            }
        };

        // Any Throwable here is logged and thrown on to the caller, so no half-built view without
        // an engine, renderer or handlers is handed back. The catches go from subtype to
        // supertype, as Java requires.
        try {
            // 현재 client engine 에서 사용할 default engine path 얻는다.
            String defaultPath = getDefaultEnginePath(context);

            // 기본 client engine 을 사용하는 API object 생성
            this.engineAPI = new TriDBrowser(
                    getContext(), tridDir, startFile, argument, pOnNotifySystemListener, defaultPath, useExternal, pOnNotifyListener, pHttpsClientFactory
            );

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", "TriDContentsView - error on TriDContentsView [1].");
            throw new IllegalStateException("engine not created", e);
        } catch (StackOverflowError e) {
            Log.e("error", "TriDContentsView - error on TriDContentsView [2]." + e);
            throw e;
        } catch (Error e) {
            Log.e("error", "TriDContentsView - error on TriDContentsView [3]." + e);
            throw e;
        } catch (Throwable e) {
            Log.e("error", "TriDContentsView - error on TriDContentsView [4].");
            throw new IllegalStateException("engine not created", e);
        }

        // init sensor manager
        this.sensorManager = null;
        // These resets and init below run only once the engine exists. The context factory and
        // renderer keep the engineAPI reference they get in init.
        this.accelerationListener = null;
        this.accelerationSensor = null;

        // init touch system
        this.mActivePointerId = INVALID_POINTER_ID;
        this.initialDistance = -1.0f;
        this.prevDistance = -1.0f;
        this.multipleTouched = false;
        this.touchMap = new HashMap<Integer, Integer>();

        // OpenGL 기능을 사용하는 UI class 를 생성하기위한 초기화 함수
        init(useTransparent, /*bDepth*/16, /*bStencil*/0, iSampling);

        // 가속도 센서의 초기화
        sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  // 가속도 센서
        accelerationListener = new AccelerationListener();
        sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_GAME);

        // portrait 방향 체크
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // This finds the device's natural orientation. If the screen is landscape at rotation 0 or
        // 180, or portrait at rotation 90 or 270, the device is natural-landscape. For example, a
        // tablet held landscape at ROTATION_0 sets defaultPortrait to false.
        if( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE ) ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            defaultPortrait = false;
            Log.d("log", "defaultRotation - LANDSCAPE");
        } else {
            defaultPortrait = true;
            Log.d("log", "defaultRotation - PORTRAIT");
        }

        if (!noEditBox) {

            showHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // Show adds the edit box itself if neither the timer nor precreateEditBox has
                    // done so yet. This path casts context to Activity without a check.
                    if(!editBoxAdded) {
                        ((Activity)context).addContentView(editBox, new ViewGroup.LayoutParams(1, 1));
                        editBoxAdded = true;
                    } else {
                        editBox.setVisibility(View.VISIBLE);
                    }
                    // setText fires onTextChanged, so the engine gets _SET_IME_COMPOSITION with
                    // the initial text before typing starts. The cursor then goes to the end.
                    editBox.setText(reservedInitText);
                    editBox.setSelection(editBox.getText().length());

                    editBox.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editBox, InputMethodManager.SHOW_FORCED);
                }
            };

            hideHandler = new Handler() {
                public void handleMessage(Message msg) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // After hiding, the box is made invisible; the next show makes it visible
                    // again.
                    imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);

                    // 키보드를 hide 한 후 edit box 는 invisible 처리한다.
                    editBox.setVisibility(View.INVISIBLE);
                }
            };

            // text 입력용 edit box 생성
            editBox = new EditText(context);

            // 입력된 text 가 바뀔 때마다 engine 으로 전달함.
            editBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence str, int start, int before, int count) {
                    // The whole current text is sent on every change, not just the edited part.
                    TriDContentsView.this.notify("_SET_IME_COMPOSITION", str.toString(), false);
                }
                @Override
                public void afterTextChanged(Editable edit) {}
                @Override
                public void beforeTextChanged(CharSequence str, int start, int count, int after) {}
            });
            editBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only Enter's down event is forwarded, as WM_KEYDOWN with VK_RETURN, straight from the UI
                    // thread rather than through the renderer queue. Returning false lets the
                    // EditText still handle every key, including delete.
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_DEL:
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            if(engineAPI != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                                engineAPI.sendTouchMessage(TriDContentsView.WM_KEYDOWN, TriDContentsView.VK_RETURN, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            // editBox 를 지연해서 추가하는 handler
            addEditBoxHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // This adds the box only if it is not already added and context is an
                    // Activity. It is 1x1 and hidden until a show request.
                    if(!editBoxAdded && context instanceof Activity) {
                        ((Activity)context).addContentView(editBox, new ViewGroup.LayoutParams(1, 1));
                        editBoxAdded = true;

                        editBox.setVisibility(View.INVISIBLE);
                    }
                }
            };

            // timer 에 의해서 일정시간 후에 addEditBoxHandler 에 메세지를 전송하는 task
            TimerTask addEditBoxTask = new TimerTask() {
                public void run() {
                    // The Timer thread only posts a message, so addContentView runs on the
                    // handler's thread, the one that built this view.
                    // uninit may have dropped the handler before the timer fires.
                    Handler handler = addEditBoxHandler;
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage());
                    }
                }
            };

            // editBox 를 1000ms 후에 추가
            Timer t = new Timer();
            // The 1000 ms delay lets precreateEditBox or a show request add the box first.
            // Whichever runs first sets editBoxAdded, and the others skip adding.
            t.schedule(addEditBoxTask, 1000);
        }

    } // end function TriDContentsView

    public boolean isSurfaceCreated() {
        boolean ret = false;
        if (this.myRenderer != null) {
            ret = this.myRenderer.surfaceCreated;
        }
        return ret;
    }

    /**
     * edit box 를 인수로 전달된 layout 에 미리 추가한다.
     * */
    public void precreateEditBox(RelativeLayout layout) {
        // Use this instead of the delayed add to place the box in a given layout. It needs an edit
        // box, so noEditBox must have been false.
        if(!editBoxAdded) {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            params.leftMargin = 0;
            params.topMargin = 0;
            layout.addView(editBox, params);
            editBoxAdded = true;
            editBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 키보드 비활성화 막을 것인지 여부.
     * 다른 popup 이 생길 때 true 로 설정하고
     * 끝날때 false 로 설정해야 함
     * @param bBlockHideKeyboard 키보드 비활성화를 막을 경우 true 로 설정
     * */
    public void blockHideKeyboard(boolean bBlockHideKeyboard)
    {
        blockHideKeyboard = bBlockHideKeyboard;
    }

    /** 코드 상에서 키보드를 비활성화 시키는 함수 */
    public void hideKeyboard() {
        if(hideHandler != null) {
            hideHandler.sendMessage(hideHandler.obtainMessage());
        }

        // The text is cleared at once, while the keyboard is hidden later on the handler's thread.
        reservedInitText = "";
    }

    /**
     * draw 함수가 불리고 난 후에 전달할 메세지를 등록하는 함수
     * @param msg 전달된 메세지
     * */
    public void callAfterRender(String msg) {
        if(myRenderer != null) {
            myRenderer.callAfterRender(msg);
        }
    }

    /**
     * activity 가 destroy 되었을 때 호출됨.
     * */
    public void activityDestroyed() {
        if (this.engineAPI != null) {
            this.engineAPI.activityDestroyed();
        }
    }

    /** default path 얻어오는 static 함수 */
    public static String getDefaultEnginePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * client engine 사용하던 것을 uninitialize 한다.
     * @param uninitializeAll 이 engine 이 사용중이던 data 까지 전부 uninit 을 할지 여부
     * */
    public void uninit(boolean uninitializeAll) {

        // engine api uninitialize 처리
        if (this.engineAPI != null && uninitializeAll) {
            // Engine data is released only when uninitializeAll is true, but the reference is
            // dropped either way.
            this.engineAPI.uninitAll();
        }
        this.engineAPI = null;

        // renderer reset
        if(myRenderer != null) {
            // This pauses the renderer and clears its engine, so later frames do nothing. The
            // context factory keeps its own reference.
            myRenderer.resetAPI();
        }

        // handler free
        showHandler = null;
        hideHandler = null;
        addEditBoxHandler = null;
    }

    /**
     * get start path from engine
     * @param path 기준 경로. null 이나 빈 문자열이면 engine 의 경로
     * @param tridDir app package 폴더 이름
     * @param startFile 시작 파일 이름
     * @return start path. engine 이 없으면 null
     */
    public String getStartPath(String path, String tridDir, String startFile) {

        String ret = null;
        if (this.engineAPI != null) {
            ret = this.engineAPI.getStartPath(path, tridDir, startFile);
        }
        return ret;
    }

    /**
     * url 에 따라 이동하는 함수
     * @param url 이동하고자 하는 url 값
     * @param postData url 과 함께 전달할 데이타
     **/
    public void goToApp(final String url, final String postData) {
        try {
            if( url != null ) {

                if(enableLog) {
                    Log.d("log","goToApp - " + url + ", " + postData);
                }

                // 이동 url 지정 후 전환 처리
                if (this.engineAPI != null) {
                    this.engineAPI.goToApp(url, postData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", "TriDContentsView - error on goToApp [1].");
        } catch (StackOverflowError e) {
            Log.e("error", "TriDContentsView - error on goToApp [2]." + e);
        } catch (Error e) {
            Log.e("error", "TriDContentsView - error on goToApp [3]." + e);
        } catch (Throwable e) {
            Log.e("error", "TriDContentsView - error on goToApp [4].");
        }
    }

    /**
     * 사운드 볼륨을 조절하는 함수
     **/
    public void setVolume(float volume) {
        if (this.engineAPI != null) {
            this.engineAPI.setVolume(-1, volume);
        }
    }

    /**
     * engine 으로 메세지를 전달한다.
     * @param jsCode 메세지 이름
     * @param strCode 메세지 값
     * @param b engine 에 그대로 전달되는 flag
     * @return engine 의 결과 값. engine 이 없거나 오류가 나면 -1.
     * */
    public int notify(final String jsCode, String strCode, boolean b) {
        try {
            if (engineAPI != null) {
                return engineAPI.notifyMessage(jsCode, strCode, b);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", "TriDContentsView - error on notify [1].");
        } catch (StackOverflowError e) {
            Log.e("error", "TriDContentsView - error on notify [2]." + e);
        } catch (Error e) {
            Log.e("error", "TriDContentsView - error on notify [3]." + e);
        } catch (Throwable e) {
            Log.e("error", "TriDContentsView - error on notify [4].");
        }
        return -1;
    }

    /**
     * 이 client 가 다시 활성 상태로 들어온다.
     * GLSurfaceView 를 override 한다.
     * */
    @Override
    public void onResume() {
        // With enableGLPause, GLSurfaceView's own resume runs. Without it, the EGL context was
        // kept and only the renderer flag and render mode change back.
        if (this.enableGLPause) {
            super.onResume();
        } else {
            myRenderer.pause(false);
            this.setRenderMode(RENDERMODE_CONTINUOUSLY);
        }

        if (this.engineAPI != null) {
            engineAPI.pause(false);
        }

        if (sensorManager != null && accelerationListener != null && accelerationSensor != null) {
            sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_GAME);
        }

        notify("_ON_PAUSE", "false", false);

        Log.d("log", "onResume " + this.enableGLPause);
    }

    /**
     * 이 client 가 다른 activity 로 가려진 (즉 background 로) 상태가 된다.
     * GLSurfaceView 를 override 한다.
     * */
    @Override
    public void onPause() {
        // The engine is told of the pause before rendering stops. On resume it is told last, after
        // the engine and sensor are running again.
        notify("_ON_PAUSE", "true", true);

        if (this.enableGLPause) {
            super.onPause();
        } else {
            myRenderer.pause(true);
            // In WHEN_DIRTY mode any requested frame still hits the renderer's paused check and
            // draws nothing.
            this.setRenderMode(RENDERMODE_WHEN_DIRTY); // render 를 stop 상태로 만들기
        }

        if (this.engineAPI != null) {
            engineAPI.pause(true);
        }

        if (sensorManager != null && accelerationListener != null) {
            sensorManager.unregisterListener(accelerationListener);
        }

        Log.d("log", "onPause " + this.enableGLPause);
    }

    /**
     * touch 이벤트를 처리할 수 있는 상태인지 알려줌
     * @param event 발생된 touch event object
     * @return 처리할 수 있는 상태면 true 반환
     * */
    public boolean canProcessTouchEvent(MotionEvent event) {

        // The hit test always uses pointer 0, whatever the action, in the same coordinate space as
        // the touch messages.
        int x = (int) (this.useRelativeCoord ? event.getX() : event.getRawX());
        int y = (int) (this.useRelativeCoord ? event.getY() : event.getRawY());

        // engine 에서 해당 좌표가 hitTest 되는지 판별. Without an engine nothing is processed.
        if(this.engineAPI == null || !this.engineAPI.checkHitTest(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * touch 발생시 touch 영역 이벤트 처리를 수행한다.
     * GLSurfaceView 를 override 한다.
     * @param event 발생된 touch event object
     * @return 처리할 수 없는 상태면 false, 그 외에는 true
     * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 현재 touch 가 처리 가능한 상태인지 여부 판정. A finger that lifts or is cancelled
        // outside the hit area still ends its touch in the engine.
        final int masked = event.getActionMasked();
        final boolean ending = masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL
                || masked == MotionEvent.ACTION_POINTER_UP;
        if(!canProcessTouchEvent(event) && !(ending && this.engineAPI != null)) {
            // Returning false when the hit test fails lets the event reach views behind. If this
            // happens on ACTION_DOWN, Android sends the rest of that gesture elsewhere.
            return false;
        }

        // raw 좌표와 view 좌표의 차이. 절대좌표 사용시 보정값
        float dx = event.getRawX() - event.getX();
        float dy = event.getRawY() - event.getY();

        final int action = event.getAction();

        // ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (action & MotionEvent.ACTION_MASK) {

            // 첫번째 터치의 다운
            case MotionEvent.ACTION_DOWN: {

                float x = this.useRelativeCoord ? event.getX() : event.getRawX();
                float y = this.useRelativeCoord ? event.getY() : event.getRawY();

                // 첫 touch 이므로 이 pointer 를 mouse 로 처리함.
                mActivePointerId = event.getPointerId(0);
                multipleTouched = false;

                // Coordinates are cut to 16 bits, so values outside -32768..32767 wrap. For
                // example, x = 40000 becomes -25536.
                int lParam = makeLong((short) x, (short) y);

                // clear touch info.
                touchMap.clear();
                // The map is cleared on each first touch so ids from an earlier gesture don't
                // suppress moves. It is seeded so the first identical move is skipped.
                touchMap.put(mActivePointerId, lParam);

                myRenderer.insertTouchData(TriDContentsView.WM_LBUTTONDOWN, 0, lParam);
                myRenderer.insertTouchData(TriDContentsView.WM_USER_TOUCHES_BEGAN, mActivePointerId, lParam);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {

                // For ACTION_UP and ACTION_CANCEL the index bits are 0, so these use pointer index
                // 0. A cancel therefore ends only that pointer.
                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);

                // In absolute mode, dx and dy (raw minus view position of this event) turn each
                // pointer's view coordinates into screen coordinates.
                float x = this.useRelativeCoord ? event.getX(pointerIndex) : event.getX(pointerIndex) + dx;
                float y = this.useRelativeCoord ? event.getY(pointerIndex) : event.getY(pointerIndex) + dy;

                int pointerCount = event.getPointerCount();

                // mouse 로 처리되던 pointer 가 떨어지면 button up 발행
                if ( mActivePointerId == pointerId ) {
                    // Only the pointer from ACTION_DOWN drives the left mouse button. Once it
                    // lifts, a lone remaining finger sends no moves at all, because the
                    // single-finger branch needs mActivePointerId.
                    myRenderer.insertTouchData(TriDContentsView.WM_LBUTTONUP, 0, makeLong((short) x, (short) y));
                    mActivePointerId = INVALID_POINTER_ID;
                }

                // multi touch 가 끝나면 중심 좌표로 mouse move 를 한번 더 발행
                if(multipleTouched) {
                    initialDistance = -1.0f;

                    float fGestureX = this.useRelativeCoord ? event.getX(0) : event.getX(0) + dx;
                    float fGestureY = this.useRelativeCoord ? event.getY(0) : event.getY(0) + dy;

                    // For ACTION_POINTER_UP the pointer count still includes the finger being
                    // lifted. A count of 2 therefore means one finger is left, and the final move
                    // goes to the midpoint of both. Otherwise it goes to pointer 0.
                    if (pointerCount == 2) {
                        float xx = this.useRelativeCoord ? event.getX(1) : event.getX(1) + dx;
                        float yy = this.useRelativeCoord ? event.getY(1) : event.getY(1) + dy;
                        fGestureX = (fGestureX + xx) * 0.5f;
                        fGestureY = (fGestureY + yy) * 0.5f;
                    }

                    // wParam 0 sends this move with no button flag, after the MK_MBUTTON drag
                    // moves.
                    myRenderer.insertTouchData(TriDContentsView.WM_MOUSEMOVE, 0, makeLong((short) fGestureX, (short) fGestureY));

                    multipleTouched = false;
                }

                myRenderer.insertTouchData(WM_USER_TOUCHES_ENDED, pointerId, makeLong((short) x, (short) y));
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                int pointerId = event.getPointerId(0);
                int lParam = makeLong(
                        (short) (this.useRelativeCoord ? event.getX(0) : event.getX(0) + dx),
                        (short) (this.useRelativeCoord ? event.getY(0) : event.getY(0) + dy));
                int pointerCount = event.getPointerCount();

                // 이동 이벤트를 발행할 pointer id 와 좌표
                HashMap<Integer, Integer> listenerMap = new HashMap<Integer, Integer>();

                // 한 손가락 이동. 이전 좌표와 같으면 이벤트 발행 안함.
                if (pointerCount == 1 && mActivePointerId == pointerId) {
                    // This relies on ACTION_DOWN having stored an entry for the active pointer.
                    // Returning here skips the pinch code and the TOUCHES_MOVED loop.
                    if (touchMap.get(pointerId).intValue() == lParam) {
                        return true;
                    }
                    touchMap.put(pointerId, lParam);
                    myRenderer.insertTouchData(TriDContentsView.WM_MOUSEMOVE, MK_LBUTTON, lParam);
                    listenerMap.put(pointerId, lParam);
                }

                // 여러 손가락 이동. 좌표가 바뀐 pointer 만 기록하고, 모두 그대로면 무시
                if (pointerCount >= 2) {
                    // Pointers added by ACTION_POINTER_DOWN are not in the map yet, so their first
                    // move always counts as changed.
                    int unchangedCount = 0;
                    for (int i = 0; i < pointerCount; i++) {
                        int id = event.getPointerId(i);
                        int value = makeLong(
                                (short) (this.useRelativeCoord ? event.getX(i) : event.getX(i) + dx),
                                (short) (this.useRelativeCoord ? event.getY(i) : event.getY(i) + dy));
                        Integer prev = touchMap.get(id);
                        if (prev != null && prev.intValue() == value) {
                            unchangedCount++;
                        } else {
                            touchMap.put(id, value);
                            listenerMap.put(id, value);
                        }
                    }
                    // When no pointer moved, no pinch or wheel message is sent either.
                    if (unchangedCount == pointerCount) {
                        return true;
                    }
                }

                // 두 손가락: 거리 변화가 작으면 중심 이동, 크면 wheel (pinch) 로 처리
                if (pointerCount == 2) {
                    float x0 = this.useRelativeCoord ? event.getX(0) : event.getX(0) + dx;
                    float y0 = this.useRelativeCoord ? event.getY(0) : event.getY(0) + dy;
                    float x1 = this.useRelativeCoord ? event.getX(1) : event.getX(1) + dx;
                    float y1 = this.useRelativeCoord ? event.getY(1) : event.getY(1) + dy;

                    float distX = x0 - x1;
                    float distY = y0 - y1;
                    float fDistance = (float) Math.sqrt(distX * distX + distY * distY);
                    float fGestureX = (x0 + x1) * 0.5f;
                    float fGestureY = (y0 + y1) * 0.5f;

                    // The spread is compared with the distance recorded when the second finger
                    // landed, not with the last move. While it stays within 20 px of that start,
                    // the gesture is a middle-button drag of the midpoint. Beyond that, every move
                    // is a wheel step, even if the change since the last move is small. For
                    // example, with a start of 300, a distance of 315 moves and 330 scrolls.
                    if (Math.abs(fDistance - initialDistance) < 20.0f) {
                        myRenderer.insertTouchData(TriDContentsView.WM_MOUSEMOVE, MK_MBUTTON, makeLong((short) fGestureX, (short) fGestureY));
                    } else {
                        // The wheel amount is 12 per pixel of spread change since the previous
                        // move; 5 px gives 60, half of one 120 step. It goes in the high 16 bits
                        // of wParam with the low half 0, like the Windows wheel delta, and the
                        // midpoint goes in lParam.
                        float fWheelValue = (fDistance - prevDistance) * WHEEL_DELTA / 10.0f;
                        myRenderer.insertTouchData(TriDContentsView.WM_MOUSEWHEEL, makeLong((short) 0, (short) fWheelValue),
                                makeLong((short) fGestureX, (short) fGestureY));
                    }
                    // multipleTouched is set only here, so the final midpoint move on lift is sent
                    // only after a two-finger move.
                    prevDistance = fDistance;
                    multipleTouched = true;
                }

                // 좌표가 바뀐 pointer 에 대해 이동 이벤트 발행
                Set<Integer> keys = listenerMap.keySet();
                // HashMap order is not fixed, so TOUCHES_MOVED messages for different pointers may
                // reach the engine in any order.
                for (Integer key : keys) {
                    Integer value = listenerMap.get(key);
                    myRenderer.insertTouchData(TriDContentsView.WM_USER_TOUCHES_MOVED, key.intValue(), value.intValue());
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {

                // 2개 손가락 pinch 인식을 위한 초기 거리 기록
                if(event.getPointerCount() == 2) {
                    // The start distance is recorded only when the second finger lands. A third
                    // finger does not reset it.
                    float x0 = this.useRelativeCoord ? event.getX(0) : event.getX(0) + dx;
                    float y0 = this.useRelativeCoord ? event.getY(0) : event.getY(0) + dy;
                    float x1 = this.useRelativeCoord ? event.getX(1) : event.getX(1) + dx;
                    float y1 = this.useRelativeCoord ? event.getY(1) : event.getY(1) + dy;

                    float distX = x0 - x1;
                    float distY = y0 - y1;
                    initialDistance = (float) Math.sqrt(distX * distX + distY * distY);
                    prevDistance = initialDistance;
                }

                int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                float x = this.useRelativeCoord ? event.getX(pointerIndex) : event.getX(pointerIndex) + dx;
                float y = this.useRelativeCoord ? event.getY(pointerIndex) : event.getY(pointerIndex) + dy;

                // A finger after the first only gets TOUCHES_BEGAN, never a button down.
                myRenderer.insertTouchData(TriDContentsView.WM_USER_TOUCHES_BEGAN, pointerId, makeLong((short) x, (short) y));
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * OpenGL 기능을 사용하는 UI class 를 생성.
     * @param useTransparent 투명기능을 사용할지 여부
     * @param bDepth 요구하는 최소 depth 크기.
     * @param bStencil 요구하는 최소 stencil 크기.
     * @param iSampling 요구하는 sampling 값.
     * */
    private void init(boolean useTransparent, int bDepth, int bStencil, int iSampling) {

        Log.d("log", "init");

        if (useTransparent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        // Transparent mode asks for exactly RGBA 8888 on a translucent surface; otherwise RGB 565
        // with no alpha. Color sizes must match exactly in chooseConfig.
        setEGLContextFactory(new ContextFactory(this.engineAPI, this.enableGLPause));
        setEGLConfigChooser(
                useTransparent ?
                        new ConfigChooser(8, 8, 8, 8, bDepth, bStencil, iSampling) :
                        new ConfigChooser(5, 6, 5, 0, bDepth, bStencil, iSampling)
        );
        myRenderer = new Renderer(engineAPI);
        setRenderer(myRenderer);
    }

    /**
     * OpenGL context 생성/제거 처리용 class.
     * */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {

        /** context 생성시 사용하는 EGL_CONTEXT_CLIENT_VERSION 속성 값 */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        /**
         * 이 client 의 engine API 를 사용하기 위한 변수
         * */
        private TriDBrowser engineAPI = null;

        private boolean enableGLPause = true;

        /**
         * constructor.
         * @param engineAPI 사용할 engine api object
         * @param bEnableGLPause context 제거시 engine 을 pause 할지 여부
         * **/
        public ContextFactory(TriDBrowser engineAPI, boolean bEnableGLPause) {
            this.engineAPI = engineAPI;
            this.enableGLPause = bEnableGLPause;
        }

        /**
         * OpenGL ES 2.0 context 를 생성한다.
         * @param egl EGL10 object
         * @param display EGLDisplay 객체
         * @param eglConfig 사용할 EGLConfig
         * */
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {

            Log.w(TAG, "creating OpenGL ES 2.0 context");
            // Stale errors are logged first so the check after creation reports only errors from
            // this call.
            checkEglError("Before eglCreateContext", egl);

            // OpenGL ES 버젼 2 설정
            int[] attribToEglContext = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

            // The attribute list asks for an ES 2.0 context and must end with EGL_NONE.
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribToEglContext);

            checkEglError("After eglCreateContext", egl);

            // context 가 새로 생성되었으므로 engine 쪽 초기화 작업을 수행.
            this.engineAPI.initFordeviceLost();

            // The engine is reinitialized for each new context, since GLSurfaceView may create a
            // new one after a pause.
            return context;
        }

        /**
         * OpenGL context 를 제거한다.
         * @param egl EGL10 object
         * @param display EGLDisplay 객체
         * @param context 제거할 context
         * */
        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {

            Log.w(TAG, "destroyContext");

            // With enableGLPause the engine is paused before device loss. Either way it hears of
            // the loss before the context is destroyed.
            if (this.enableGLPause) {
                this.engineAPI.pause(true);
            }

            this.engineAPI.deviceLost();
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * OpenGL rendering 처리용 class.
     * */
    private static class Renderer implements GLSurfaceView.Renderer {

        /** 실제 엔진 object */
        private TriDBrowser engineAPI = null;

        /** 이 renderer 가 현재 pause 상태인지 여부 */
        private boolean paused = false;

        /** 이 renderer 가 현재 touch 처리 데이터를 가지고 있는지 여부 */
        private boolean hasTouchData = false;

        /** surface 가 created 상태인지 여부 */
        public boolean surfaceCreated = false;

        /** callAfterRender() 함수수행을 요청했는지 여부 */
        private boolean bCallAfterRender = false;

        /** callAfterRender() 함수에 요청한 메세지 내용 */
        private String callMsg = null;

        /** touch 데이터를 임시로 저장하는 vector array. insertTouchData 에서 사용됨 */
        private Vector<TouchData> touchDataList = null;

        /** touch 데이터를 복사하는 vector array. runTouchData 에서 사용됨 */
        Vector<TouchData> copiedTouchDataList = new Vector<TouchData>();

        /**
         * 인수로 전달된 touch 메세지가 move 에 해당되는 것인지 여부를 알려준다.
         */
        public static boolean isMovingMsg(int msgType) {
            return msgType == WM_MOUSEMOVE || msgType == WM_USER_TOUCHES_MOVED;
        }

        /**
         * touch data 정보를 저장하는 class.
         */
        private class TouchData {
            /** msg id */
            private int msgType;

            /** wparam */
            private long wParam;

            /** lparam */
            private long lParam;

            public TouchData(int msgType, long wParam, long lParam) {
                this.msgType = msgType;
                this.wParam = wParam;
                this.lParam = lParam;
            }

            public TouchData(TouchData src) {
                this.msgType = src.msgType;
                this.wParam = src.wParam;
                this.lParam = src.lParam;
            }

            /**
             * 이 touch data 를 engine 으로 전송한다.
             */
            public void sendMessage(TriDBrowser m_player) {
                if(m_player != null) {
                    m_player.sendTouchMessage(msgType, wParam, lParam);
                }
            }

            /**
             * 인수로 전달된 touch data 로 이 touch data 를 교체할 수 있는지 알려준다.
             */
            public boolean canReplaceWith(TouchData anotherTouchData) {
                // A queued move is replaced only by a message of the same type. WM_MOUSEMOVE
                // ignores wParam, so a left-button move and a middle-button move replace each
                // other. WM_USER_TOUCHES_MOVED also needs the same pointer id in wParam.
                if (anotherTouchData.msgType != msgType) {
                    return false;
                }

                // mouse move 는 마지막 것만 있으면 됨
                if (anotherTouchData.msgType == WM_MOUSEMOVE) {
                    return true;
                }

                // touch move 는 같은 pointer id 일 때만 교체
                if (anotherTouchData.msgType == WM_USER_TOUCHES_MOVED && 
                    anotherTouchData.wParam == wParam) {
                    return true;
                }

                return false;
            }

            /**
             * this function touch data message is move or not.
             * @return true if the touch data message is move.
             * */
            public boolean isMovingMsg() {
                return Renderer.isMovingMsg(this.msgType);
            }
        }

        public Renderer(TriDBrowser engineAPI) {
            this.engineAPI = engineAPI;
            touchDataList = new Vector<TouchData>();
        }

        /**
         * specified pause state of this object.
         * @param bpuase true value set pause state. if this object is pause state, onDrawFrame does nothing.
         */
        public void pause(boolean bpuase) {
            paused = bpuase;
        }

        /**
         * reset engine API object to null.
         */
        public void resetAPI() {
            // The renderer is paused before the engine is cleared, so onDrawFrame stops first.
            pause(true);
            this.engineAPI = null;
        }

        /**
         * callAfterRender() 함수 호출 요청.
         * @param _msg 전달할 메세지 내용
         * */
        public void callAfterRender(String _msg) {
            bCallAfterRender = true;
            callMsg = _msg;
        }

        @Override
        public void onDrawFrame(GL10 gl) {

            // While paused, frames draw nothing and queued touch data keeps building up until
            // drawing resumes.
            if(paused) {
                return;
            }

            // Touch input is handled both before and after draw. Events that arrive on the UI
            // thread while the engine draws then reach it in the same frame instead of the next
            // one.
            try {
                // 쌓여 있는 touch 이벤트 처리.
                runTouchData();

                // draw
                if (engineAPI != null) {
                    engineAPI.draw();
                }

                // draw 중에 들어온 touch 이벤트 처리.
                runTouchData();

                // The flag is cleared even when there is no engine, so the message is dropped
                // then. Only the last message given to callAfterRender before a frame is sent,
                // because callMsg is overwritten.
                if(bCallAfterRender) {
                    bCallAfterRender = false;

                    if(engineAPI != null) {
                        engineAPI.notifyMessage(callMsg, "", false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error", "Renderer - error on onDrawFrame [1].");

            } catch (StackOverflowError e) {
                Log.e("error", "Renderer - error on onDrawFrame [2]." + e);

            } catch (Error e) {
                Log.e("error", "Renderer - error on onDrawFrame [3]." + e);
            } catch (Throwable e) {
                Log.e("error", "Renderer - error on onDrawFrame [4].");
            }
        }

        // surface 크기가 바뀌었을 때 호출된다. engine 에 view 크기를 설정함.
        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {

            try {
                Log.d("log", "onSurfaceChanged " + w + ", " + h);

                if (this.engineAPI != null) {
                    this.engineAPI.setViewSize(w, h);
                    // surfaceCreated is set only when an engine is present, and nothing shown here
                    // sets it back to false.
                    this.surfaceCreated = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error", "Renderer - error on onSurfaceChanged [1].");

            } catch (StackOverflowError e) {
                Log.e("error", "Renderer - error on onSurfaceChanged [2]." + e);

            } catch (Error e) {
                Log.e("error", "Renderer - error on onSurfaceChanged [3]." + e);
            } catch (Throwable e) {
                Log.e("error", "Renderer - error on onSurfaceChanged [4].");
            }
        }

        // 별도 처리 없음.
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        /**
         * touchDataList 에 입력된 touch 데이터를 처리한다.
         */
        private void runTouchData() {

            // This returns without locking when nothing was queued since the last run.
            if (!this.hasTouchData) {
                return;
            }
            // The queue is copied under the lock and then sent outside it. The UI thread's
            // insertTouchData waits only for the copy, not while the engine handles the messages.
            synchronized(touchDataList) {
                // data list 전체를 copiedTouchDataList 로 복사해온다
                for(TouchData data : touchDataList) {
                    copiedTouchDataList.add(new TouchData(data));
                }

                // 원본 touch data list clear 해서 새로 touch data 가 추가 될 수 있게 함.
                touchDataList.clear();
                this.hasTouchData = false;
            }

            // 복사된 모든 touch 데이터를 적용한다.
            for(TouchData data : copiedTouchDataList) {
                data.sendMessage(engineAPI);
            }

            // 처리가 끝난 복사본을 비워줌.
            copiedTouchDataList.clear();
        }

        /**
         * touch 데이터를 대기 list 에 추가한다. render thread 에서 runTouchData 로 처리됨.
         */
        public void insertTouchData(int msgType, long wParam, long lParam) {

            synchronized(touchDataList) {

                TouchData addedTouchData = new TouchData(msgType, wParam, lParam);

                // 새로 들어온 touch data 가 move message 를 가지는 경우
                // 바로 이전의 교체 가능한 move message touch data 를 array 에서 제거해 줌.
                if (Renderer.isMovingMsg(msgType)) {
                    // Only the trailing run of move messages is scanned. The loop stops at the
                    // first non-move, so a move is never merged across a down, up or began. At
                    // most one earlier entry is removed, and the new one always goes to the end.
                    // For example, [DOWN, MOVE a, MOVED id0, MOVED id1] plus MOVE b becomes [DOWN,
                    // MOVED id0, MOVED id1, MOVE b].
                    for (int i = touchDataList.size() - 1; i >= 0; --i) {
                        TouchData existingTouchData = touchDataList.get(i);
                        if (!existingTouchData.isMovingMsg()) {
                            break;
                        }
                        if (existingTouchData.canReplaceWith(addedTouchData)) {
                            touchDataList.remove(i);
                            break;
                        }
                    }
                }
                touchDataList.add(addedTouchData);
                this.hasTouchData = true;
            }
        }
    }

    /**
     * OpenGL 의 config 처리용 class.
     * */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

        /** eglChooseConfig 를 호출할 때 사용할 값. OpenGL ES 2.0 renderable */
        private static int EGL_OPENGL_ES2_BIT = 4;

        /** eglChooseConfig 를 호출할 때 사용할 config option 값 설정. */
        private static int[] s_configAttribs2 = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };

        /** EGL object 에서 받은 값을 임시 받을 array */
        private int[] mValue = new int[1];

        /** 색상지원 값 */
        protected int mRedSize, mGreenSize, mBlueSize, mAlphaSize;

        /** depth, stencil, sampling 요구 값 */
        protected int mDepthSize, mStencilSize, mSampling;

        /**
         * constructor
         * */
        public ConfigChooser(int r, int g, int b, int a, int bDepth, int bStencil, int iSampling) {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = bDepth;
            mStencilSize = bStencil;
            mSampling = iSampling;
        }

        /**
         * 인수로 전달된 display 의 EGL 설정.
         * @param egl EGL10 object
         * @param display EGLDisplay 객체
         * @return 선택된 EGLConfig 값을 리턴. 없으면 null
         * */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            int[] num_config = new int[1];
            // The first call only counts matches. The filter asks just for 4 or more bits per
            // color and ES 2.0 support; exact sizes are checked in Java.
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                Log.d("error", "chooseConfig - No configs match configSpec");
                return null;
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

            return chooseConfig(egl, display, configs);
        }

        /**
         * 조건에 맞는 EGLConfig 를 고르는 함수.
         * @param egl EGL10 object
         * @param display EGLDisplay 객체
         * @param configs 후보 EGLConfig 목록
         * @return 선택된 EGLConfig 값을 리턴. 없으면 null
         * */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {

            int bestDepth = 0;
            EGLConfig bestConfig = null;
            for(EGLConfig config : configs) {

                int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                // DEPTH_SIZE 와 STENCIL_SIZE 의 값이 요구하는 값 이상이면서
                if ((d >= mDepthSize) && (s >= mStencilSize)) {

                    int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                    int sampleSize = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLE_BUFFERS, 0);

                    // color 값들이 요구하는 값과 같으면서
                    if ((r == mRedSize) && (g == mGreenSize) && (b == mBlueSize) && (a == mAlphaSize)) {

                        // The first config with exact colors, depth of 24 or more, and a
                        // sample-buffer count equal to mSampling is returned at once.
                        // EGL_SAMPLE_BUFFERS is 0 or 1, so only iSampling 0 or 1 can match here.
                        if (d >= 24 && sampleSize == mSampling) {
                            Log.d("log", "chooseConfig - selected sampling size = " + sampleSize + ", d="+d);
                            return config;
                        }

                        // If nothing matches, the deepest exact-color config wins, and ties keep
                        // the earlier one. For example, with 565 configs of depth 16 and 24 but no
                        // sampling match, the depth-24 one is used.
                        if (bestDepth < d) {
                            Log.d("log", "chooseConfig - selected depth size = " + d);
                            bestDepth = d;
                            bestConfig = config;
                        }
                    }
                }
            }

            if (bestConfig == null) {
                Log.d("error", "chooseConfig - nothing.");
            }

            return bestConfig;
        }

        /**
         * EGLConfig 의 특정 속성값을 얻어온다.
         * @param egl EGL10 object
         * @param display EGLDisplay 객체
         * @param config 조사할 EGLConfig
         * @param attribute 얻어올 속성
         * @param defaultValue 속성을 얻지 못했을 때 돌려줄 값
         * @return 속성 값
         * */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

            // A failed query returns the default of 0. A config whose depth can't be read then
            // fails a depth requirement of 16, while a stencil requirement of 0 still passes.
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }

            return defaultValue;
        }

        private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            int numConfigs = configs.length;
            Log.w(TAG, String.format("%d configurations", numConfigs));
            for (int i = 0; i < numConfigs; i++) {
                Log.w(TAG, String.format("Configuration %d:\n", i));
                printConfig(egl, display, configs[i]);
            }
        }

        private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
            int[] attributes = { EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE,
                    EGL10.EGL_RED_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT,
                    EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL, EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS,
                    EGL10.EGL_MAX_PBUFFER_WIDTH, EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID,
                    EGL10.EGL_NATIVE_VISUAL_TYPE, 0x3030, // EGL10.EGL_PRESERVED_RESOURCES,
                    EGL10.EGL_SAMPLES, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE,
                    EGL10.EGL_TRANSPARENT_RED_VALUE, EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE,
                    0x3039, // EGL10.EGL_BIND_TO_TEXTURE_RGB,
                    0x303A, // EGL10.EGL_BIND_TO_TEXTURE_RGBA,
                    0x303B, // EGL10.EGL_MIN_SWAP_INTERVAL,
                    0x303C, // EGL10.EGL_MAX_SWAP_INTERVAL,
                    EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE, EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE,
                    0x3042 // EGL10.EGL_CONFORMANT
            };
            String[] names = { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE",
                    "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL",
                    "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE",
                    "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES",
                    "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE",
                    "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB",
                    "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE",
                    "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT" };
            // attributes and names are parallel arrays and must stay in the same order and length.
            int[] value = new int[1];
            for (int i = 0; i < attributes.length; i++) {
                int attribute = attributes[i];
                String name = names[i];
                if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                    Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
                } else {
                    // 쌓인 EGL 오류를 모두 비움
                    while (egl.eglGetError() != EGL10.EGL_SUCCESS);
                }
            }
        }
    }

    /**
     * 쌓인 EGL 오류를 모두 꺼내서 log 로 남긴다.
     * @param prompt log message output
     * @param egl EGL10 object
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        // eglGetError clears the error once read, so each error code is logged once.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    /**
     * 두 short 값을 하나의 int 로 합친다.
     * @param pMiddle 하위 16 bit 에 들어갈 값.
     * @param pLast 상위 16 bit 에 들어갈 값.
     * @return 합쳐진 값
     * */
    private static int makeLong(short pMiddle, short pLast)
    {
        // The 0xffff masks stop a negative short from sign-extending into the upper half. For
        // example, makeLong((short) 100, (short) -2) gives 0xFFFE0064; without the mask on the
        // first value, -2 in that slot would set all 32 bits.
        return ((pMiddle & 0xffff) | ((pLast & 0xffff) << 16));
    }
}
