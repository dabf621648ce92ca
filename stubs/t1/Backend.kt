// Stand-in for the device's window extensions (the window-layout backend, shortened t1 package): reports window bounds.
package t1

import android.app.Activity
import java.util.concurrent.Executor

class WindowBackend {
    val listeners = mutableListOf<(Any?) -> Unit>()

    /** Registers [listener] and reports the activity's current window bounds to it through [executor]. */
    fun registerLayoutChangeCallback(activity: Activity, executor: Executor, listener: (Any?) -> Unit) {
        listeners.add(listener)
        val bounds = activity.windowManager.currentWindowMetrics.bounds
        executor.execute { listener(bounds) }
    }

    fun unregisterLayoutChangeCallback(listener: (Any?) -> Unit) {
        listeners.remove(listener)
    }
}
