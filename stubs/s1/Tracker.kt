// Stand-in for the window-layout library's tracker and listener (shortened s1 package).
package s1

import kotlinx.coroutines.channels.ProducerScope

class b_2(val c: Any?)

/** Sends each reported layout to [scope]. */
class i_2(val scope: ProducerScope<Any?>) : (Any?) -> Unit {
    override fun invoke(layout: Any?) {
        scope.trySend(layout)
    }
}
