// Stand-in for the bundled key-value store (shortened q0 package): one text value kept in a file.
package q0

import cipher.SecureCipher
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The store's state. */
abstract class x0_2

/** Data: [b] is the value. */
class d_2(val b: Any?) : x0_2()

/** Not read yet. */
object y0_2 : x0_2()

/** The read failed with [b]. */
class q0_2(val b: Throwable) : x0_2()

/** Final: the store's scope has ended. */
object o0_2 : x0_2()

/** The store: its value is the text of [file], or null while there is no file. */
class e0_2(val file: File, scope: CoroutineScope, tasks: List<*>) {
    class Scope(private val scope: CoroutineScope) {
        fun b() = scope.coroutineContext
    }

    class State {
        val b = MutableStateFlow<x0_2>(y0_2)
        fun h() = b.value
        fun q(state: x0_2) {
            b.value = state
        }
    }

    class Coordinator {
        private val mutex = Mutex()
        suspend fun b(block: suspend () -> Any?) = mutex.withLock { block() }
    }

    val c = Scope(scope)
    val n = State()
    val collectors = AtomicInteger()
    val runner = SecureCipher(this, tasks)
    private val coordinator = Coordinator()
    val r_3 = SecureCipher(scope, androidx.fragment.app.q_2(this), e_2(this, null, 4))

    fun h() = coordinator

    companion object {
        suspend fun g(store: e0_2, hasLock: Boolean) = d_2(if (store.file.exists()) store.file.readText() else null)
    }
}

/** Mode 2 reads the state, running the init runner first while there is no data; mode 0 counts a collector on. */
class o_2(val store: e0_2, continuation: Continuation<*>?, val mode: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(receiver: Any?): Any? {
        if (mode == 0) {
            store.collectors.incrementAndGet()
            return Unit
        }
        val state = store.n.h()
        if (state is y0_2 || state is q0_2) {
            try {
                store.runner.runSuspend()
            } catch (e: Throwable) {
                store.n.q(q0_2(e))
            }
        }
        return store.n.h()
    }
}

/** The update flow's completion action: counts the collector off. */
class q_2(val store: e0_2, continuation: Continuation<*>?) : suspend (Any?, Any?) -> Any? {
    override suspend fun invoke(collector: Any?, cause: Any?): Any? {
        store.collectors.decrementAndGet()
        return Unit
    }
}

/** The take predicate: true while the store has not ended. */
class p_2(val mode: Int, continuation: Continuation<*>?) : suspend (Any?) -> Any? {
    override suspend fun invoke(state: Any?): Any? = state !is o0_2
}

/** The init block: reads the file, applies the runner's tasks in order and writes the result when it changed. */
class m(val store: e0_2, val runner: SecureCipher, continuation: Continuation<*>?) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val read = e0_2.g(store, true).b
        var value = read
        for (task in runner.random as List<*>) value = (task as suspend (Any?) -> Any?)(value)
        if (value != read) store.file.writeText(value as String)
        return d_2(value)
    }
}

/** An update message. */
class p0_2(val transform: suspend (Any?) -> Any?, val ack: CompletableDeferred<Any?>, val state: x0_2, val context: CoroutineContext)

/** Mode 3 is the actor's loop, mode 4 the store's consumer, mode 5 the producer block of an r4.ChannelFlow. */
class e_2(val target: Any?, continuation: Continuation<*>?, val mode: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(p1: Any?): Any? {
        when (mode) {
            3 -> {
                val actor = target as SecureCipher
                val queue = actor.random as Channel<Any?>
                do {
                    (actor.cipher as e_2)(queue.receive())
                } while ((actor.key as androidx.lifecycle.i0_2).b.decrementAndGet() != 0)
            }
            4 -> {
                val store = target as e0_2
                val message = p1 as p0_2
                try {
                    store.runner.runSuspend()
                    val current = (store.n.h() as d_2).b
                    val value = withContext(message.context) { message.transform(current) }
                    if (value != current) {
                        store.file.writeText(value as String)
                        store.n.q(d_2(value))
                    }
                    message.ack.complete(value)
                } catch (e: Throwable) {
                    message.ack.completeExceptionally(e)
                }
            }
            5 -> (target as r4.ChannelFlow).source.collect { (p1 as ProducerScope<Any?>).send(it) }
        }
        return Unit
    }
}

/** The actor scope's completion handler: ends the store, closes the queue and fails each message still in it. */
class s0_2(val onComplete: androidx.fragment.app.q_2, val actor: SecureCipher) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        onComplete(cause)
        val queue = actor.random as Channel<Any?>
        queue.close(cause)
        while (true) {
            val message = queue.tryReceive().getOrNull() as p0_2? ?: break
            message.ack.completeExceptionally(cause ?: CancellationException("The store's scope has ended"))
        }
    }
}
