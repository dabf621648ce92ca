// Stand-in for the coroutine library's flow internals (shortened q4 package), handing on to kotlinx flows.
package q4

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

typealias p_2 = Flow<Any?>

/** A collector that fails with [a]. */
class s_2(val a: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw a
}

object q_2 {
    /** Emits every value of [channel] to [collector]. */
    suspend fun b(collector: FlowCollector<Any?>, channel: ReceiveChannel<Any?>, consume: Boolean) {
        if (consume) collector.emitAll(channel) else for (value in channel) collector.emit(value)
    }
}
