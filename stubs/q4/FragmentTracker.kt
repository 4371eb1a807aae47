// Stands in for the EUM telemetry SDK's fragment tracking (outside code), written from EumSdk
// (registerActivityLifecycleCallbacks(FragmentTracker.Callback())): in every FragmentActivity, each
// resumed fragment, nested ones too, is reported as a screen. Tracking starts when the settings have come,
// after the app's first activity was created: an activity not yet watched is watched from its next resume.
package q4

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.util.Collections
import java.util.WeakHashMap

object FragmentTracker {
    private val watched = Collections.newSetFromMap(WeakHashMap<FragmentActivity, Boolean>())

    private val fragments = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            ScreenTracker.onScreen(f.javaClass.simpleName, "fragment")
        }
    }

    class Callback : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = watch(activity)

        override fun onActivityResumed(activity: Activity) = watch(activity)

        override fun onActivityDestroyed(activity: Activity) {
            if (activity is FragmentActivity && watched.remove(activity)) {
                activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragments)
            }
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    private fun watch(activity: Activity) {
        if (activity is FragmentActivity && watched.add(activity)) {
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(fragments, true)
        }
    }
}
