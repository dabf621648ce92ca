// Stand-in for the window-layout library's tracker and listener (shortened s1 package).
package s1

import kotlinx.coroutines.channels.ProducerScope

class LayoutTracker(val backend: t1.WindowBackend)

/** Sends each reported layout to [scope]. */
class LayoutListener(val scope: ProducerScope<Any?>) : (Any?) -> Unit {
    override fun invoke(layout: Any?) {
        scope.trySend(layout)
    }
}
