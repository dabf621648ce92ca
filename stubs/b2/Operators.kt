// Stand-in for the store library's flow operators (shortened b2 package), handing on to kotlinx flow operators.
package b2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

/** Mode 11 is y.onStart(x), 13 x.takeWhile(y), 12 x.dropWhile(y), 10 x.onCompletion(y). */
@Suppress("UNCHECKED_CAST")
class OperatorFlow(val mode: Int, val x: Any?, val y: Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = when (mode) {
        11 -> (y as Flow<Any?>).onStart(x as suspend FlowCollector<Any?>.() -> Unit)
        13 -> (x as Flow<Any?>).takeWhile(y as suspend (Any?) -> Boolean)
        12 -> (x as Flow<Any?>).dropWhile(y as suspend (Any?) -> Boolean)
        else -> (x as Flow<Any?>).onCompletion(y as suspend FlowCollector<Any?>.(Throwable?) -> Unit)
    }.collect(collector)
}
