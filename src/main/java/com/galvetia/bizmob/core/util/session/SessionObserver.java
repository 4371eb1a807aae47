/*
 * Watches one activity for idle time and, once no key, touch or generic motion input has arrived
 * for TIMEOUT seconds, starts the launcher activity with a session_timeout extra. sessionCheck
 * wraps the activity's window callback so those input events call setTimer, which stamps the
 * shared lastCheckTime. A single daemon Timer, created by setTimer, ticks every second and
 * compares the clock with that stamp. All state is static or held by the one private instance, so
 * only the most recently registered activity is watched. After the launcher starts, the timer is
 * cancelled and is recreated by the next setTimer call.
 */
package com.galvetia.bizmob.core.util.session;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SessionObserver {

	/**
	 * The one instance; its savedContext field is the activity the timer task reads, so every
	 * static entry point routes through it.
	 */
	private static SessionObserver observer = new SessionObserver();
	/**
	 * Shared across activities; null means no check is running, and setTimer creates a timer only
	 * in that state.
	 */
	private static Timer timer;
	/**
	 * Wall-clock time of the last counted input, in milliseconds; the timer task measures idle
	 * time against it.
	 */
	private static long lastCheckTime;

	private Activity savedContext;
	private int CHECK_INTERVAL = 1;	// 1 sec

	private static int ID_ALARM_SESSION_TIMEOUT = 551245;
	public static int TIMEOUT = 7200;	// seconds (default 2 hours)
	public static boolean IS_LOGOUT = true;
	/**
	 * Set when the timeout passed while the window lacked focus; while true, input does not
	 * refresh lastCheckTime.
	 */
	public static boolean isSessionTimeouted = false;	
	
	public static String MESSAGE= "";
	public static String TITLE= "";

	private static String TAG = "SessionObserver";
	
	private static final Class activity = BMCInit.LAUNCHER_ACTIVITY;	

	
    public static String getMESSAGE() {
		return MESSAGE;
	}

	public static String getTITLE() {
		return TITLE;
	}


	public static int getTime() {
		return TIMEOUT;
	}


	/**
     * 타이머 초기화
     * @param savedContext
     */
	public static void resetTimer(Activity savedContext) {
		observer.setTimer(savedContext);
	}

	/**
	 * TIMEOUT 시간만큼 기다린 후에도 아무런 입력이 없으면(touch, keypress 등)
	 * launcher activity 를 session_timeout 값과 함께 띄운다.
	 *
	 * @param savedContext
	 */
    public static void sessionCheck(final Activity savedContext) {
    	// The cast requires the activity to be a BMCFragmentActivity, otherwise ClassCastException
    	// is thrown; the result is used only to route touch events.
    	final BMCFragmentActivity activity = (BMCFragmentActivity) savedContext;
        observer.setTimer(savedContext);
        observer.savedContext = savedContext;
        // Captured before replacement so the overridden methods below can delegate to the
        // activity's own callback.
        final Window.Callback originalCallback = savedContext.getWindow().getCallback();
        savedContext.getWindow().setCallback(new Window.Callback() {
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				originalCallback.onWindowFocusChanged(hasFocus);
			}
			@Override
			public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
				originalCallback.onWindowAttributesChanged(attrs);
			}
			@Override
			public boolean onSearchRequested() {
				return originalCallback.onSearchRequested();
			}
			@Override
			public boolean onPreparePanel(int featureId, View view, Menu menu) {
				return originalCallback.onPreparePanel(featureId, view, menu);
			}
			@Override
			public boolean onMenuOpened(int featureId, Menu menu) {
				return originalCallback.onMenuOpened(featureId, menu);
			}
			@Override
			public boolean onMenuItemSelected(int featureId, MenuItem item) {
				return originalCallback.onMenuItemSelected(featureId, item);
			}
			@Override
			public View onCreatePanelView(int featureId) {
				return originalCallback.onCreatePanelView(featureId);
			}
			@Override
			public boolean onCreatePanelMenu(int featureId, Menu menu) {
				return originalCallback.onCreatePanelMenu(featureId, menu);
			}
			@Override
			public void onContentChanged() {
				originalCallback.onContentChanged();
			}
			@Override
			public void onAttachedToWindow() {
				originalCallback.onAttachedToWindow();
			}
			@Override
			public boolean onSearchRequested(SearchEvent searchEvent) {
				return originalCallback.onSearchRequested(searchEvent);
			}
			@Override
			public void onPanelClosed(int featureId, Menu menu) {
				originalCallback.onPanelClosed(featureId, menu);
			}
			@Override
			public void onDetachedFromWindow() {
				originalCallback.onDetachedFromWindow();
			}
			@Override
			public void onActionModeStarted(ActionMode mode) {
				
			}
			@Override
			public void onActionModeFinished(ActionMode mode) {
				
			}
		    @Override
		    public boolean dispatchKeyEvent(KeyEvent event){
		        // Key, touch and generic motion events restart the idle clock; shortcut, trackball
		        // and accessibility events pass through without doing so.
		        observer.setTimer(savedContext);
		    	return originalCallback.dispatchKeyEvent(event);
		    }

		    @Override
		    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
			      return originalCallback.dispatchKeyShortcutEvent(event);
		    }

		    @Override
		    public boolean dispatchTouchEvent(MotionEvent ev) {
		    	resetTimer(savedContext);
		    	// Touch dispatch goes through the activity's two-argument dispatchTouchEvent,
		    	// given the original callback, rather than straight to that callback.
		    	return activity.dispatchTouchEvent(originalCallback, ev);
		    }

		    @Override
		    public boolean dispatchTrackballEvent(MotionEvent event) {
			      return originalCallback.dispatchTrackballEvent(event);
		    }

		    @Override
		    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		    	observer.setTimer(savedContext);
		      return originalCallback.dispatchGenericMotionEvent(ev);
		    }

		    @Override
		    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		      return originalCallback.dispatchPopulateAccessibilityEvent(event);
		    }		    
		    
			@Override
			public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
				return null;
			}
			
			@Override
			public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
				return null;
			}			
        });
    }
    
	public static void setMESSAGE(String m) {
		MESSAGE = m;
	}	

	public static void setTITLE(String t) {
		TITLE = t;
	}	
	
	/**
     * singleton
     */
	private SessionObserver() {
       
    }
    
    /**
     * 세션 타임아웃 시간(초)을 설정한다.
     * @param time
     */
	public static void setTime(int time) {
		TIMEOUT = time;
	}	


    /**
     * 타이머를 설정 초기화 한다.
     * @param savedContext
     */
	private void setTimer(Activity savedContext) {
		// The early return applies only to the same activity and only while the clock reads
		// earlier than lastCheckTime; a different activity always proceeds and becomes the watched
		// one.
		if(savedContext == this.savedContext && System.currentTimeMillis() < SessionObserver.lastCheckTime)	return;
		this.savedContext = savedContext;
		
		// A TIMEOUT of zero leaves lastCheckTime untouched and creates no timer.
		if(SessionObserver.TIMEOUT == 0) return;

		// While isSessionTimeouted is true the stamp stays old, so the next tick that finds the
		// window focused fires the timeout at once.
		if(!SessionObserver.isSessionTimeouted)
			SessionObserver.lastCheckTime = System.currentTimeMillis();
			
		if(timer == null) {
			// Daemon timer, so it does not keep the process alive on its own; the first run comes
			// after one interval, then one every interval.
			timer = new Timer("Session Check Timer", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(SessionObserver.this.savedContext == null) return;
					long interval = System.currentTimeMillis() - SessionObserver.lastCheckTime;

		            // With TIMEOUT 7200 and CHECK_INTERVAL 1 the timeout fires once idle time
		            // exceeds 7,201,000 ms, and can trigger up to one tick later than that.
		            if(interval > getTime()*1000 + CHECK_INTERVAL*1000) {
						if(SessionObserver.this.savedContext.hasWindowFocus()) {
							// Cancelling and clearing the shared timer before posting the intent
							// stops further ticks and lets the next setTimer create a fresh one.
							timer.cancel();
							timer = null;
							
							SessionObserver.this.savedContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {							
									Intent lIntent = new Intent(SessionObserver.this.savedContext, activity);
									lIntent.putExtra("session_timeout", true);
									// CLEAR_TOP with SINGLE_TOP returns to an existing launcher
									// instance, finishing the activities above it, instead of
									// stacking a new one.
									lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									SessionObserver.this.savedContext.startActivity(lIntent);
									
									// Clearing the watched activity lets the next setTimer call,
									// from any activity, pass the early-return check and restart
									// tracking.
									SessionObserver.this.savedContext = null;
									isSessionTimeouted = false;									
								}
							});							
						}
						else {
							// 포커스가 없으면 다음 입력 시까지 타임아웃 상태를 유지한다.
							isSessionTimeouted = true;
						}
		            }
				}
			}, CHECK_INTERVAL*1000, CHECK_INTERVAL*1000);
		}
	}
}
