// Stand-in for the coroutine library's channel internals (shortened p4 package), handing on to kotlinx channels.
package p4

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

/** The producer over [ch]: its block sends into it, and its collector receives from it. */
class ProducerCoroutine(override val coroutineContext: CoroutineContext, private val ch: Channel<Any?>) : ProducerScope<Any?>, Channel<Any?> by ch {
    override val channel: SendChannel<Any?> get() = this

    /** Launches [block] on [receiver], closing the channel when it ends, with its error when it fails. */
    fun start(start: CoroutineStart, receiver: Any?, block: suspend (Any?) -> Any?) =
        CoroutineScope(coroutineContext).launch(start = start) {
            ch.close(runCatching { block(receiver) }.exceptionOrNull())
        }
}
