/*
 * Runs an animated live wallpaper whose drawing and logic live in script-driven TriDContentsView
 * instances, plus an optional floating overlay drawn over other apps. The engine creates its
 * wallpaper view on the first onSurfaceCreated and renders it into the wallpaper's own
 * SurfaceHolder. Until then, incoming calls are recorded as Runnables and replayed once the view
 * exists. Both views call back through OnNotifyListener with message-type strings, and types not
 * handled inline are posted to a Handler that reaches onNotificationEvent, which can create,
 * reposition or reload the overlay. Receivers for SMS, battery, unlock and ringer broadcasts are
 * registered on surface creation and on becoming visible, and unregistered when hidden or
 * destroyed; their broadcasts become notify calls on the views.
 */
package com.pridavio.starpop;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.zenvedex.tridbrowser.OnNotifyListener;
import com.zenvedex.tridbrowser.TriDContentsView;

import java.util.ArrayList;
import java.util.List;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.json.JSONObject;

public class BuddyPopWallpaper extends GLWallpaperService {
	/**
	 * Message.what code used for each notification a view callback hands to the engine's Handler;
	 * handleMessage ignores any other code.
	 */
	private static final int HANDLE_NOTIFICATION = 5;
	/**
	 * Preference key holding 1 after the overlay reports SM_AD_Shown and 0 after close3DView; a
	 * missing key reads as 0.
	 */
	public static final String SMAD_KEY = "SMAD_Started";

    /**
     * Holds the most recently created engine so the service's onDestroy can remove that engine's
     * overlay windows.
     */
    MyGLEngine curEngine = null;

    @Override
    public WallpaperService.Engine onCreateEngine() {
    	curEngine = new MyGLEngine();
        return curEngine;
    }

    @Override
    public void onDestroy() {
    	if (curEngine != null) {
    		curEngine.close3DView();
    		curEngine = null;
    	}
    	super.onDestroy();
    }

    /**
     * commit() writes synchronously and returns whether it succeeded; that result is ignored here.
     */
    public static void setSMAD(Context context, int state) {
    	  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    	  editor.putInt(SMAD_KEY, state);
    	  editor.commit();
    }

    /**
     * Only the exact value 1 counts as started, so a never-written key reports false.
     */
    public static boolean isSMADStarted(Context context) {
	  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getInt(SMAD_KEY,0) == 1;
    }
    
    /**
     * Engine that owns the wallpaper view, the overlay windows and the receivers; lock serialises
     * access to mGLSurfaceView and pendingOperations across lifecycle callbacks.
     */
    public class MyGLEngine extends WallpaperService.Engine
    {
    	private Object lock = new Object();
        private BatteryReceiver batteryReceiver;
        private ScreenUnLockReceiver screenUnLockReceiver;
        private SmsReceiver smsReceiver;
    	private TriDContentsView2 mGLSurfaceView = null;
    	
        /**
         * Variant whose getHolder returns the engine's surface holder, so the view renders into
         * the wallpaper surface instead of a holder of its own.
         */
        class TriDContentsView2 extends TriDContentsView
        {
			TriDContentsView2(Context context, OnNotifyListener callback) {
				super(context, null, "https://cdn.example/update.1.2/app/BuddyPopWallpaper.lua", "", callback, false, false, true, null, 1, true);
			}

			@Override
			public SurfaceHolder getHolder() {
				return MyGLEngine.this.getSurfaceHolder();
			}

			/**
			 * This engine does not add the view to a window, so teardown calls the detach hook
			 * directly; MyGLEngine.onDestroy reaches here.
			 */
			public void onDestroy() {
				super.onDetachedFromWindow();
			}
        }
        
        /**
         * Calls made before the view exists. Each Runnable re-invokes the same engine method, and
         * onSurfaceCreated runs them in order under lock after mGLSurfaceView is set, so on replay
         * they forward straight to the view.
         */
        private List<Runnable> pendingOperations = new ArrayList<Runnable>();
        
        /**
         * While no view exists, the value is cached for getDebugFlags and a replay is queued to
         * apply it to the view later.
         */
        public void setDebugFlags(final int debugFlags) {
        	synchronized (lock) {
        		if (mGLSurfaceView != null) {
        			mGLSurfaceView.setDebugFlags(debugFlags);
        		} else {
        			this.debugFlags = debugFlags;
        			pendingOperations.add(new Runnable() {
            				public void run() {
            					setDebugFlags(debugFlags);
            				}
            			});
        		}
        	}
        }
        
        public int getDebugFlags() {
        	synchronized (lock) {
        		if (mGLSurfaceView != null) return mGLSurfaceView.getDebugFlags();
        		else return debugFlags;
        	}
        }
        
        /**
         * Tasks submitted before the view exists wait in pendingOperations and reach the view's
         * queue in their original order once it is created.
         */
        public void queueEvent(final Runnable task) {
        	synchronized (lock) {
        		if (mGLSurfaceView != null) {
        			mGLSurfaceView.queueEvent(task);
        		} else {
        			pendingOperations.add(new Runnable() {
        				public void run() {
        					queueEvent(task);
        				}
        			});
        		}
        	}
        }

        /**
         * These match the values of GLSurfaceView's constants of the same names, so callers can
         * pass either.
         */
        public static final int RENDERMODE_WHEN_DIRTY = 0;
        public static final int RENDERMODE_CONTINUOUSLY = 1;
        
        public void setRenderMode(final int renderMode) {
        	synchronized (lock) {
        		if (mGLSurfaceView != null) {
        			mGLSurfaceView.setRenderMode(renderMode);
        		} else {
        			this.renderMode = renderMode;
        			pendingOperations.add(new Runnable() {
        				public void run() {
        					setRenderMode(renderMode);
        				}
        			});
        		}
        	}
        }
        
        public int getRenderMode() {
        	synchronized (lock) {
        		if (mGLSurfaceView != null) return mGLSurfaceView.getRenderMode();
        		else return renderMode;
        	}
        }
        
        /**
         * A request made before the view exists is dropped, not queued as the setters are.
         */
        public void requestRender() {
    		if (mGLSurfaceView != null) {
    			mGLSurfaceView.requestRender();
    		}
        }
        
        /**
         * These EGL and renderer setters accept and discard their arguments; none of them changes
         * the view's setup.
         */
        public void setEGLConfigChooser(boolean needsDepth) {
        }
        
        public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
        }
        
        public void setEGLConfigChooser(int redSize, int greenSize, int blueSize,
                int alphaSize, int depthSize, int stencilSize) {
        }
        
        public void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory) {
        }
        
        public void setEGLWindowSurfaceFactory(GLSurfaceView.EGLWindowSurfaceFactory factory) {
        }
        
        public void setGLWrapper(GLSurfaceView.GLWrapper glWrapper) {
        }
        
        public void setEGLContextClientVersion(int version) {
        }
        
        public void setRenderer(GLSurfaceView.Renderer renderer) {
        }
        
        /**
         * Returned by the getters until the view is created; the queued replay then applies them
         * to the view.
         */
        private int debugFlags;
        private int renderMode;
        
        public MyGLEngine() 
   		{
        }

        /**
         * Tears the view down after the base engine, under lock so it cannot interleave with
         * onSurfaceCreated.
         */
        @Override
        public void onDestroy() {
        	super.onDestroy();
        	synchronized (lock) {
        		if (mGLSurfaceView != null) mGLSurfaceView.onDestroy();
        	}
        }
        
        /**
         * Receiver fields are replaced on each onSurfaceCreated, so this registers the newest
         * instances. Priority 999 places them early among receivers of ordered broadcasts such as
         * SMS_RECEIVED, while the ringer-mode filter keeps the default priority.
         */
        private void RegisterReceivers() {
			if (TriDContentsView.enableLog) Log.d("devLog", "@@@@ RegisterReceivers.");
			IntentFilter smsfilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			smsfilter.setPriority(999);
			registerReceiver(smsReceiver, smsfilter);
			IntentFilter batteryfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			batteryfilter.setPriority(999);
			registerReceiver(batteryReceiver, batteryfilter);
			IntentFilter screenunlockfilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			screenunlockfilter.setPriority(999);
			registerReceiver(screenUnLockReceiver, screenunlockfilter);
			IntentFilter newfilter = new IntentFilter();
            newfilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            registerReceiver(mHandleMessageReceiver, newfilter);
        }
        
        /**
         * unregisterReceiver throws IllegalArgumentException for a receiver that is not
         * registered, so callers wrap this in try/catch.
         */
        private void UnRegisterReceivers() {
			if (TriDContentsView.enableLog) Log.d("devLog", "@@@@ UnRegisterReceivers.");
			unregisterReceiver(smsReceiver);
			unregisterReceiver(batteryReceiver);
			unregisterReceiver(screenUnLockReceiver);
			unregisterReceiver(mHandleMessageReceiver);
        }
        
        /**
         * Shows or hides the overlay windows first. Then it either resumes the view, registers
         * receivers and sends RefreshMyStar, or unregisters and pauses. Without a view the step is
         * queued, and that queued path does not send RefreshMyStar.
         */
        @Override
        public void onVisibilityChanged(final boolean visible) {
        	super.onVisibilityChanged(visible);
        	synchronized (lock) {
        		if (view != null) {
        			show3DView(visible);
        		}
        		if (mGLSurfaceView != null) {
        			try {
        				if (visible) {
        					mGLSurfaceView.onResume();
        					RegisterReceivers();
                			mGLSurfaceView.notify("RefreshMyStar", "", false);
                			if (view != null) view.onResume();
        				} else {
        					// Unregister failures are caught on their own so the view and overlay
        					// still get paused.
        					try {
        						UnRegisterReceivers();
        					} catch (Exception e) {
        						Log.e("log", "#### unregisterReceiver Exception. " + e.toString());
        					}
        					mGLSurfaceView.onPause();
        					if (view != null) view.onPause();
        				}
    				} catch (Exception e) {
    					Log.e("log", "#### onVisibilityChanged Exception. " + e.toString());
    				}
    			} else {
    				pendingOperations.add(new Runnable() {
    					public void run() {
    						try {
    							if (visible) {
            						mGLSurfaceView.onResume();
            	                	RegisterReceivers();
            	                	if (view != null) view.onResume();
            					} else {
            						mGLSurfaceView.onPause();
            						if (view != null) view.onPause();
            						try {
    	        						UnRegisterReceivers();
    	        					} catch (Exception e) {
    	        						Log.e("log", "#### unregisterReceiver Exception. - 1 ");
    	        					}
            					}
    						} catch (Exception e) {
    							Log.e("log", "#### onVisibilityChanged pending Exception. " + e.toString());
    						}
    					}
    				});
    			}
        	}
		}

        /**
         * Before the view exists the change is queued and replayed with the same holder, format
         * and size.
         */
        @Override
        public void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        	synchronized (lock) {
        		if (mGLSurfaceView != null) mGLSurfaceView.surfaceChanged(holder, format, width, height);
        		else {
        			pendingOperations.add(new Runnable() {
        				public void run() {
        					onSurfaceChanged(holder, format, width, height);
        				}
        			});
        		}
        	}
		}
        
        /**
         * Created in onSurfaceCreated on the thread that calls it; both view callbacks post
         * unhandled message types here.
         */
        Handler handler = null;
        
		/**
		 * Creates the wallpaper view once and replays queued calls. Then, on every surface
		 * creation, it resets the frame limit, hands the surface to the view, and rebuilds the
		 * Handler and receivers before registering them.
		 */
		@Override
		public void onSurfaceCreated(final SurfaceHolder holder) {
			synchronized (lock) {
				if (mGLSurfaceView == null) {
					OnNotifyListener callback = new OnNotifyListener()
					{
						@Override
						public int onNotify(String msgType, String msgData) {
							if (msgType.equals("log")) {
								if (TriDContentsView.enableLog) Log.d("log", "OnNotifyListener - msgType = " + msgType + ", msg = "+ msgData);
							} else if (msgType.equals("showMainActivity")) {
								Intent intent = new Intent();
								intent.setClassName("com.pridavio.starpop", "com.pridavio.starpop.BuddyPopMainActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}else if (msgType.equals("CheckApp")) {
								boolean b = SendKakaoLink.isPackageInstalled(msgData, BuddyPopWallpaper.this);
								if (TriDContentsView.enableLog) Log.d("log", "CheckApp - " + msgData + "," + b);
								return (b ? 1 : 0);
							} else if (msgType.equals("ShowApp")) {
								try {
									JSONObject json = new JSONObject(msgData);
									String packagename = json.optString("package");
									String url = json.optString("url");
									if (SendKakaoLink.isPackageInstalled(packagename, BuddyPopWallpaper.this)) {
										Intent intent = getPackageManager().getLaunchIntentForPackage(packagename);		
										startActivity(intent);
										return 1;
									} else {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.addCategory(Intent.CATEGORY_BROWSABLE);
										intent.setData(Uri.parse(url));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										return 0;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (msgType.equals("showSMSApp")) {
								Intent sendIntent = new Intent(Intent.ACTION_MAIN);
								sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sendIntent.setType("vnd.android-dir/mms-sms");
								sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(sendIntent);
							} else if (msgType.equals("SHOW_PICTURES")) {
								Intent intent = new Intent();
								intent.setClassName("com.pridavio.starpop", "com.pridavio.starpop.BuddyPopPictureActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (msgType.equals("GET_MY_PHONE")) {
								return 0;
							} else if (msgType.equals("CHECK_SM_AD_STARED")) {
								if (isSMADStarted(BuddyPopWallpaper.this)) return 1;
							}else if (msgType.equals("enableLog")) {
								TriDContentsView.enableLog = true;
							} else if (msgType.equals("saveConfigString")) {
								if (TriDContentsView.enableLog) Log.d("BuddyPopLog", "########saveConfigString" + msgData);
							} else if (msgType.equals("setFPS")) {
								if (TriDContentsView.enableLog) Log.d("BuddyPopLog", "########setFPS" + msgData);
								mGLSurfaceView.notify("_SET_LIMIT_FPS", msgData, false);
							} else if (msgType.equals("showActionPopup")) {
								Intent intent = new Intent();
								intent.setClassName("com.pridavio.starpop", "com.pridavio.starpop.BuddyPopPopup");
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} else if (msgType.equals("GET_DEVICE_FILE_PATH")) {
								if (TriDContentsView.enableLog) Log.d("log", "GET_DEVICE_FILE_PATH_RESULT - " + getFilesDir().getAbsolutePath());
								mGLSurfaceView.notify("GET_DEVICE_FILE_PATH_RESULT", getFilesDir().getAbsolutePath(), false);
							} else if (msgType.equals("GET_DEVICE_VOLUME")) {
								mGLSurfaceView.notify("CHANGED_DEVICE_VOLUME", BuddyPopMainActivity.GetVolumeString(BuddyPopWallpaper.this), false);
							} else {
								if (TriDContentsView.enableLog) Log.d("BuddyPopLog", " msgType : " + msgType);
								Message m = handler.obtainMessage();
								m.what = HANDLE_NOTIFICATION;
                                Bundle b = new Bundle();
                                b.putString("msgType", msgType);
                                b.putString("msgData", msgData);
                                m.setData(b);
                                handler.sendMessage(m);
                                return 1;
							}
							return 0;
						}
					};

		            // The anonymous subclass repeats TriDContentsView2's getHolder override.
		            mGLSurfaceView = new TriDContentsView2(BuddyPopWallpaper.this, callback) {
		            	@Override
		            	public SurfaceHolder getHolder() {
		            		return MyGLEngine.this.getSurfaceHolder();
		            	}
		            };
					
					// Replay runs after mGLSurfaceView is assigned, so each queued call forwards
					// to the view instead of queueing again; clearing the list afterwards prevents
					// a second replay.
					for (Runnable r : pendingOperations) {
						r.run();
					}
					pendingOperations.clear();
				}
				
        		// The wallpaper view is limited to 20 frames on each surface creation; the overlay
        		// view uses 30.
        		mGLSurfaceView.notify("_SET_LIMIT_FPS", "20", false);
				mGLSurfaceView.surfaceCreated(holder);
				// onVisibilityChanged pauses the view on every hide, so the view is asked to keep
				// its EGL context while paused.
				mGLSurfaceView.setPreserveEGLContextOnPause(true);
				handler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					if (TriDContentsView.enableLog) Log.d("handleMessage", "handleMessage - " + msg.what);
					if (msg.what == HANDLE_NOTIFICATION) {
						onNotificationEvent(msg.getData().getString("msgType"), msg.getData().getString("msgData"));
					}
				}};
				// Each receiver turns its broadcast into a notify call and does nothing once the
				// view is gone.
				smsReceiver = new SmsReceiver() {
					@Override
					protected void onReceived() {
						if (TriDContentsView.enableLog) Log.d("sms","SmsReceiver - ok");
						if (mGLSurfaceView != null) {
							mGLSurfaceView.notify("messageReceived", "", false);
						}
					}
				};
				
				batteryReceiver = new BatteryReceiver() {
					@Override
					protected void onReceived(String msg) {
						if (TriDContentsView.enableLog) Log.d("battery","BatteryReceiver - ok");
						if (mGLSurfaceView != null) {
							mGLSurfaceView.notify("batteryReceived", msg, false);
						}
					}
				};
				
				screenUnLockReceiver = new ScreenUnLockReceiver() {
					@Override
					protected void onReceived() {
						if (TriDContentsView.enableLog) Log.d("screenUnLock","ScreenUnLockReceiver - ok");
						if (mGLSurfaceView != null) {
							mGLSurfaceView.notify("screenUnLockReceived", "", false);
						}
					}
				};
				
				RegisterReceivers();
			}
		}

		/**
		 * Runs on the Handler for message types that neither callback handled. SHOW_SM_AD,
		 * closePopup and unknown types cause no action, and the result is always 0.
		 */
		private int onNotificationEvent(String msgType, String msg) {
			if (TriDContentsView.enableLog) Log.d("log", "onNotificationEvent - msgType = " + msgType + ", data = " + msg);
			if (msgType.equals("SHOW_SM_AD")) {
				// no action
			} else if (msgType.equals("closePopup")) {
				// no action
			} else if (msgType.equals("createFloatingUI")) {
				Log.d("log", "createFloatingUI - " + isPreview());
				// Preview mode gets no overlay, and an existing overlay is not recreated.
				if (view == null && !isPreview()) { 
					create3DView();
				}
			} else if (msgType.equals("resetRect")) {
				if (view != null) {
					// Reloads the overlay with the same floating-UI script that create3DView
					// starts it with.
					String web = "https://cdn.example/update.1.2/app/BuddyPopFloatingUI.lua";
					view.goToApp(web, "");
				}
			} else if (msgType.equals("changePosition")) {
				// x, y, w and h are required, and getInt throws before any field is set if one is
				// missing, so the window then stays as it was. For example,
				// {x:10,y:20,w:100,h:50,keyInput:1} gives a focusable 100 by 50 area at (10,20).
				if (rectViewParam != null && rectView != null) {
					try {
						JSONObject json = new JSONObject(msg);
						int x = json.getInt("x");
						int y = json.getInt("y");
						int w = json.getInt("w");
						int h = json.getInt("h");
						int c = json.optInt("c", 0);
						int keyInput = json.optInt("keyInput", 0);
						rectViewParam.x = x;
						rectViewParam.y = y;
						rectViewParam.width = w;
						rectViewParam.height = h;
						// keyInput 1 drops FLAG_NOT_FOCUSABLE so the touch window can receive key
						// events, which the back-key handler in create3DView depends on.
						if(keyInput == 1) {
							rectViewParam.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
								      WindowManager.LayoutParams.FLAG_FULLSCREEN;
						} else {
							rectViewParam.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				      		      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
				      		      WindowManager.LayoutParams.FLAG_FULLSCREEN;
						}
						WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
					    windowManager.updateViewLayout(rectView, rectViewParam);
					    // A nonzero c tints the area red at alpha 128 of 255, about half
					    // transparent; zero leaves the current color.
					    if (c != 0) rectView.setBackgroundColor(Color.argb(128, 255, 0, 0));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return 0;
		}
		
        /**
         * The overlay view draws full screen without taking input, and rectView is the touchable
         * window whose params changePosition edits; all three fields are null while no overlay
         * exists.
         */
        TriDContentsView view = null;
        View rectView = null;
        WindowManager.LayoutParams rectViewParam = null;

		/**
		 * INVISIBLE keeps both windows attached with their layout, so showing them again needs no
		 * re-add.
		 */
		void show3DView(boolean show) {
        	if (view != null)view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        	if (rectView != null)rectView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        
        /**
         * Resets the stored flag to 0 even when no overlay exists, then removes each window and
         * nulls its field so create3DView can build fresh ones.
         */
        public void close3DView() {
        	setSMAD(BuddyPopWallpaper.this, 0);
        	if (TriDContentsView.enableLog) Log.d("DEVLOG", "closePopup");
    		if (view != null) {
    			WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    			windowManager.removeView(view);
    			view = null;
    		}
    		if (rectView != null) {
    			WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    			windowManager.removeView(rectView);
    			rectView = null;
    		}
        }

        /**
         * Builds the overlay from two windows. A full-screen view ignores input, while a 1 by 1
         * window at the top left receives touches and keys and hands them to that view;
         * changePosition later sizes it.
         */
        void create3DView() {
			OnNotifyListener callback = new OnNotifyListener()
			{
				@Override
				public int onNotify(String msgType, String msgData) {
					if (msgType.equals("log")) {
						if (TriDContentsView.enableLog) Log.d("log", msgData);
					} else if (msgType.equals("CheckApp")) {
						boolean b = SendKakaoLink.isPackageInstalled(msgData, BuddyPopWallpaper.this);
						if (TriDContentsView.enableLog) Log.d("log", "CheckApp - " + msgData + "," + b);
						return (b ? 1 : 0);
					} else if (msgType.equals("SHOW_WEB")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setData(Uri.parse(msgData));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if (msgType.equals("ShowApp")) {
						try {
							JSONObject json = new JSONObject(msgData);
							String packagename = json.optString("package");
							String url = json.optString("url");
							if (SendKakaoLink.isPackageInstalled(packagename, BuddyPopWallpaper.this)) {
								Intent intent = getPackageManager().getLaunchIntentForPackage(packagename);		
								startActivity(intent);
								return 1;
							} else {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setData(Uri.parse(url));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								return 0;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (msgType.equals("SM_AD_Shown")) {
						if (TriDContentsView.enableLog) Log.d("DEVLOG", "SM_AD_Shown");
						setSMAD(BuddyPopWallpaper.this, 1);
					} else if (msgType.equals("showAvatar")) {
						if (TriDContentsView.enableLog) Log.d("log", "showAvatar");
						if (mGLSurfaceView != null) {
							mGLSurfaceView.notify("showAvatarFromFloatUI", "", false);
						}
					} else if (msgType.equals("SET_ALARM")) {
						BuddyPopMainActivity.setAlarm(BuddyPopWallpaper.this, msgData);
					} else if (msgType.equals("RESET_ALL_ALARM")) {
						BuddyPopMainActivity.resetAllAlarms(BuddyPopWallpaper.this);
					} else if (msgType.equals("GET_DEVICE_FILE_PATH")) {
						if (TriDContentsView.enableLog) Log.d("log", "GET_DEVICE_FILE_PATH_RESULT - " + getFilesDir().getAbsolutePath());
						view.notify("GET_DEVICE_FILE_PATH_RESULT", getFilesDir().getAbsolutePath(), false);
					} else if (msgType.equals("GET_DEVICE_VOLUME")) {
						view.notify("CHANGED_DEVICE_VOLUME", BuddyPopMainActivity.GetVolumeString(BuddyPopWallpaper.this), false);
					} else if (msgType.equals("showMainActivity")) {
						Intent intent = new Intent();
						intent.setClassName("com.pridavio.starpop", "com.pridavio.starpop.BuddyPopMainActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if (msgType.equals("SHOW_PICTURES")){
						Intent intent = new Intent();
						intent.setClassName("com.pridavio.starpop", "com.pridavio.starpop.BuddyPopPictureActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else if (msgType.equals("setFPS")) {
						if (TriDContentsView.enableLog) Log.d("BuddyPopLog", "########setFPS" + msgData);
						view.notify("_SET_LIMIT_FPS", msgData, false);
					} else {
						if (TriDContentsView.enableLog) Log.d("BuddyPopLog", " msgType : " + msgType);
						Message m = handler.obtainMessage();
						m.what = HANDLE_NOTIFICATION;
                        Bundle b = new Bundle();
                        b.putString("msgType", msgType);
                        b.putString("msgData", msgData);
                        m.setData(b);
                        handler.sendMessage(m);
                        return 1;
					}
					return 0;
				}
			};
			
            // The attach hook runs the base version only when the view has a parent, and it logs
            // exceptions instead of propagating them.
            view = new TriDContentsView(BuddyPopWallpaper.this, null, "https://cdn.example/update.1.2/app/BuddyPopFloatingUI.lua", null, callback, false, true, false, null, 1, false) {
				@Override
				protected void onAttachedToWindow() {
					try {
						if (getParent() != null) super.onAttachedToWindow();
					} catch (Exception e) {
						Log.e("log", "onAttachedToWindow - exception : " + e.toString());
					}
				}
			};
            view.notify("_SET_LIMIT_FPS", "30", false);
	      	WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
	      	// Window type by API level: TYPE_TOAST below 25, TYPE_SYSTEM_OVERLAY on 25, and
	      	// TYPE_APPLICATION_OVERLAY from 26.
	      	int type = WindowManager.LayoutParams.TYPE_TOAST;
	      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
	      		type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
	      	} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
	      		type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
	      	}

	      	// NOT_FOCUSABLE and NOT_TOUCHABLE let input pass through this full-screen drawing
	      	// window, and TRANSLUCENT gives it an alpha channel so the screen below shows through.
	      	WindowManager.LayoutParams viewParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type, 
		    		   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		      		   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
		      		   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
		      		   WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    		   PixelFormat.TRANSLUCENT);
				windowManager.addView(view, viewParam);
				view.setPreserveEGLContextOnPause(true);
				
				// touch and key input area for the floating UI
				rectView = new View(BuddyPopWallpaper.this) {
					@Override
					public boolean dispatchKeyEvent (KeyEvent event) {
						// Back is offered to the overlay script first. A reply of 1 consumes it;
						// anything else continues normal dispatch. Keys arrive only once
						// changePosition has set keyInput 1.
						if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
							if (view.notify("backPressed", "", true) == 1) return true;
						}
						return super.dispatchKeyEvent(event);
					}
				};
				rectView.setBackgroundColor(Color.argb(0, 0,0,0));
				// On API 25 the touch window uses TYPE_SYSTEM_ALERT, because TYPE_SYSTEM_OVERLAY
				// windows never receive input focus.
				type = WindowManager.LayoutParams.TYPE_TOAST;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
					type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				}
		      	rectViewParam = new WindowManager.LayoutParams(1, 1, type, 
	      			   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
	      		      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
	      		      WindowManager.LayoutParams.FLAG_FULLSCREEN,
	      		      PixelFormat.TRANSLUCENT);
		      	rectViewParam.gravity = Gravity.TOP|Gravity.LEFT;
		      	rectViewParam.x = 0;
		      	rectViewParam.y = 0;

		      	windowManager.addView(rectView, rectViewParam);
				rectView.setOnTouchListener(new View.OnTouchListener() { 
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						view.useRelativeCoord = false;
						return view.onTouchEvent(event);
					}
				});
				
        }
		
        /**
         * Removes the overlays, which also resets the stored flag, then releases the surface in
         * the view and unregisters receivers, tolerating ones already unregistered by a hide.
         */
        @Override
        public void onSurfaceDestroyed(final SurfaceHolder holder) {
        	synchronized(lock) {
        		close3DView();
        		if (mGLSurfaceView != null) {
        			mGLSurfaceView.surfaceDestroyed(holder);
        		}
    			try {
    				UnRegisterReceivers();
    			} catch (Exception e) {
    				Log.e("devLog", "#### unregisterReceiver Exception. - 1 ");
    			}
        	}
        }
        
        @Override
        @SuppressLint("NewApi") public void onTouchEvent(MotionEvent event) {
			mGLSurfaceView.onTouchEvent(event);
		}

        /**
         * Sends checkActionSticker to the wallpaper view; this does nothing before the view
         * exists.
         */
        public void CheckActionSticker() {
        	if (mGLSurfaceView != null) {
        		mGLSurfaceView.notify("checkActionSticker", "", false);
        	}
        }
        
        
    	/**
    	 * On ringer-mode changes, pushes the current volume string to whichever views exist;
    	 * GET_DEVICE_VOLUME requests get the same value on demand.
    	 */
    	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
					if (mGLSurfaceView != null) {
						mGLSurfaceView.notify("CHANGED_DEVICE_VOLUME", BuddyPopMainActivity.GetVolumeString(context),false);
					}
					
    	        	if (view != null) {
    	        		view.notify("CHANGED_DEVICE_VOLUME", BuddyPopMainActivity.GetVolumeString(context),false);
    	        	}
    	        	
				}
			}
       	    	
        };
    }
}
