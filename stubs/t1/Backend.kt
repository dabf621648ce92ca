// Stand-in for the device's window extensions (the window-layout backend, shortened t1 package): reports window bounds.
package t1

import android.app.Activity
import java.util.concurrent.Executor

class a_2 {
    val listeners = mutableListOf<(Any?) -> Unit>()

    /** Registers [listener] and reports the activity's current window bounds to it through [executor]. */
    fun b(activity: Activity, executor: Executor, listener: (Any?) -> Unit) {
        listeners.add(listener)
        val bounds = activity.windowManager.currentWindowMetrics.bounds
        executor.execute { listener(bounds) }
    }

    fun a(listener: (Any?) -> Unit) {
        listeners.remove(listener)
    }
}
