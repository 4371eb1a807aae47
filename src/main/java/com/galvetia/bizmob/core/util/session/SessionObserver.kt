/*
 * Signs the user out after a period with no input by starting the launcher activity with a
 * session_timeout extra. Key, generic-motion and touch events pass through WindowCallbackWrapper
 * into onActivityResume and startTimeoutCheck, which stamps lastCheckTime. One daemon Timer ticks
 * each second and compares the idle time with timeout. The timer, the clock, the timed-out flag
 * and the limit live in the companion and are shared process-wide, while savedContext on the
 * single observer names the activity to check and launch from. When the limit passes while the
 * window is unfocused, the flag freezes the clock, so the first focused tick fires the timeout.
 */
package com.galvetia.bizmob.core.util.session

import android.app.Activity
import android.content.Intent
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import java.util.Timer
import java.util.TimerTask
import log.AppLog

/**
 * Only code inside the class can build an instance, and every companion call goes through the one
 * held in observer.
 */
class SessionObserver private constructor() {

    /**
     * The activity from the latest check; the timer uses it for the focus test and as the intent's
     * context, and clearing it makes later ticks do nothing until new input arrives.
     */
    private var savedContext: Activity? = null
    /**
     * In seconds; used both as the tick period and as a grace added to the limit.
     */
    private val CHECK_INTERVAL: Int = 1 //1초

    private fun startTimeoutCheck(context: Activity?) {
        // Returns early only when the same activity comes back and the clock reads earlier than
        // the last stamp; in every other case the activity is recorded and the clock refreshed.
        if (context == savedContext && System.currentTimeMillis() < lastCheckTime) {
            return
        }

        savedContext = context
        // A limit of zero or less turns checking off: the activity is still recorded, but the
        // clock is not stamped and no timer is created.
        if (time <= 0) {
            return
        }

        // While a timeout is pending from an unfocused window, input does not reset the clock, so
        // the next focused tick still sees the old stamp and fires.
        if (!sessionTimeouted) {
            lastCheckTime = System.currentTimeMillis()
        }

        // At most one timer runs at a time; it is rebuilt here after a launch has set it to null.
        if (timer == null) {
            timer = Timer("Session Check Timer", true)
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    if (savedContext == null) return

                    val diff = System.currentTimeMillis() - lastCheckTime
                    // With the default 7200 s, a tick fires once more than 7,201,000 ms have
                    // passed since the last stamp, which is within about a second after that
                    // point.
                    if (diff > timeout * 1000 + CHECK_INTERVAL * 1000) {
                        if (savedContext!!.hasWindowFocus()) {
                            // The timer is cancelled and dropped before posting, so no later tick
                            // can queue a second launch.
                            timer!!.cancel()
                            timer = null
                            // SessionObserver 내부 `this@SessionObserver` 참조를 위해 명시적 전달
                            savedContext!!.runOnUiThread {
                                launchTimeout(this@SessionObserver)
                            }
                        } else {
                            // 창이 비활성화 상태일 때
                            setSessionTimeouted(true)
                        }
                    }
                }
            }, (CHECK_INTERVAL * 1000).toLong(), (CHECK_INTERVAL * 1000).toLong())
        }
    }

    companion object {

        private const val ID_ALARM_SESSION_TIMEOUT = 551245
        private const val TAG = "SessionObserver"
        private var sessionTimeouted: Boolean = false
        private var lastCheckTime: Long = 0
        private var timer: Timer? = null
        private val observer = SessionObserver()
        /**
         * In seconds; 120 * 60 = 7200, two hours.
         */
        private var time: Int = 120 * 60
        private var IS_LOGOUT: Boolean = true
        /**
         * Read once when the companion is first touched, so BMCInit.LAUNCHER_ACTIVITY must be set
         * before any SessionObserver call, or the !! throws.
         */
        private val launcherActivity: Class<*> = BMCInit.LAUNCHER_ACTIVITY!!

        /**
         * Reads and writes the same seconds value as getTime and setTime; setting it to 0 or less
         * turns off both the check and the launch.
         */
        var timeout: Int
            get() = time
            set(time) {
                this.time = time
            }

        @JvmStatic
        fun getTime(): Int {
            return timeout
        }

        @JvmStatic
        fun setTime(time: Int) {
            timeout = time
        }

        /**
         * True means the limit passed while the window lacked focus; launchTimeout sets it back to
         * false.
         */
        fun setSessionTimeouted(isSessionTimeouted: Boolean) {
            sessionTimeouted = isSessionTimeouted
        }

        /**
         * Runs on every forwarded input event, so each key or touch restarts the idle clock.
         */
        fun onActivityResume(context: Activity) {
            resumeSessionCheck(observer, context)
        }

        fun installWindowCallback(context: Activity) {
            // Throws ClassCastException for any activity that is not a BMCFragmentActivity,
            // because touches are routed through its dispatchTouchToTop.
            val context = context as BMCFragmentActivity
            resumeSessionCheck(observer, context)
            observer.savedContext = context
            val cb = context.window.callback
            // The window's existing callback is kept inside the wrapper, which passes each event
            // on after noting the activity.
            context.window.setCallback(WindowCallbackWrapper(cb, context, context))
        }

        private fun resumeSessionCheck(observer: SessionObserver, context: Activity?) {
            observer.startTimeoutCheck(context)
        }

        private fun launchTimeout(observer: SessionObserver) {
            // Checks the limit again because it can be set to 0 between the tick and this posted
            // run.
            if (timeout <= 0) {
                AppLog.debug(TAG, "Session Time 0 Return")
                return
            } else {
                val intent = Intent(observer.savedContext, launcherActivity)
                intent.putExtra("session_timeout", true)
                // If the launcher is already in the task, CLEAR_TOP finishes the activities above
                // it and SINGLE_TOP hands the intent to that instance instead of creating a new
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                observer.savedContext!!.startActivity(intent)
                // Dropping the activity keeps the timer from referring to it; the next input
                // records the current activity again.
                observer.savedContext = null
                setSessionTimeouted(false)
            }
        }

        class WindowCallbackWrapper(
            private val cb: Window.Callback,
            private val context: Activity, // 세션 타임아웃을 위해 Activity 사용
            private val bmcActivity: BMCFragmentActivity
        ) : Window.Callback {
            /**
             * Generic motion and key events count as activity; shortcut, trackball and
             * accessibility events are forwarded without resetting the clock.
             */
            override fun dispatchGenericMotionEvent(arg0: MotionEvent): Boolean {
                onActivityResume(context)
                return cb.dispatchGenericMotionEvent(arg0)
            }

            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                onActivityResume(context)
                return cb.dispatchKeyEvent(event)
            }

            override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
                return cb.dispatchKeyShortcutEvent(event)
            }

            override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean {
                return cb.dispatchPopulateAccessibilityEvent(event)
            }

            /**
             * Touches reset the clock and are then handed to the activity's own dispatch with the
             * original callback, not to cb directly.
             */
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                onActivityResume(context)
                // BMCFragmentActivity의 dispatchTouchToTop 메서드 호출
                return bmcActivity.dispatchTouchToTop(cb, event)
            }

            override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
                return cb.dispatchTrackballEvent(event)
            }

            /**
             * Action-mode start and finish notices are not passed on to the wrapped callback.
             */
            override fun onActionModeFinished(mode: ActionMode) {
            }

            override fun onActionModeStarted(mode: ActionMode) {
            }

            override fun onAttachedToWindow() {
                cb.onAttachedToWindow()
            }

            override fun onContentChanged() {
                cb.onContentChanged()
            }

            override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
                return cb.onCreatePanelMenu(featureId, menu)
            }

            override fun onCreatePanelView(featureId: Int): View? {
                return cb.onCreatePanelView(featureId)
            }

            override fun onDetachedFromWindow() {
                cb.onDetachedFromWindow()
            }

            override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
                return cb.onMenuItemSelected(featureId, item)
            }

            override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
                return cb.onMenuOpened(featureId, menu)
            }

            override fun onPanelClosed(featureId: Int, menu: Menu) {
                cb.onPanelClosed(featureId, menu)
            }

            override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
                return cb.onPreparePanel(featureId, view, menu)
            }

            override fun onSearchRequested(): Boolean {
                return cb.onSearchRequested()
            }

            override fun onSearchRequested(searchEvent: SearchEvent): Boolean {
                return cb.onSearchRequested(searchEvent)
            }

            override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
                cb.onWindowAttributesChanged(attrs)
            }

            override fun onWindowFocusChanged(hasFocus: Boolean) {
                cb.onWindowFocusChanged(hasFocus)
            }

            /**
             * Returning null lets the system create and show the action mode itself.
             */
            override fun onWindowStartingActionMode(callback: ActionMode.Callback): ActionMode? {
                return null
            }

            override fun onWindowStartingActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
                return null
            }
        }
    }


}
