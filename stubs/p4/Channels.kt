// Stand-in for the coroutine library's channel internals (shortened p4 package), handing on to kotlinx channels.
package p4

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

typealias c_2 = SendChannel<Any?>

/** A send that failed. */
open class i_2

/** A send to a closed channel; [a] is its close cause. */
class h_2(val a: Throwable?) : i_2()

/** Offers [element] without suspending: the sent value, [h_2] when closed, else [i_2] on failure. */
fun c_2.c(element: Any?): Any? {
    val result = trySend(element)
    return when {
        result.isClosed -> h_2(result.exceptionOrNull())
        result.isFailure -> i_2()
        else -> result.getOrNull()
    }
}

/** The producer over [ch]: its block sends into it, and its collector receives from it. */
class q_2(override val coroutineContext: CoroutineContext, private val ch: Channel<Any?>) : ProducerScope<Any?>, Channel<Any?> by ch {
    override val channel: SendChannel<Any?> get() = this

    /** Launches [block] on [receiver], closing the channel when it ends, with its error when it fails. */
    fun R(start: CoroutineStart, receiver: Any?, block: suspend (Any?) -> Any?) =
        CoroutineScope(coroutineContext).launch(start = start) {
            ch.close(runCatching { block(receiver) }.exceptionOrNull())
        }
}
