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
abstract class State

/** Data: [value] is the value. */
class Data(val value: Any?) : State()

/** Not read yet. */
object UnInitialized : State()

/** The read failed with [readException]. */
class ReadException(val readException: Throwable) : State()

/** Final: the store's scope has ended. */
object Final : State()

/** The store: its value is the text of [file], or null while there is no file. */
class DataStore(val file: File, val scope: CoroutineScope, tasks: List<*>) {
    class Cache {
        val flow = MutableStateFlow<State>(UnInitialized)
        val currentState get() = flow.value
        fun update(state: State) {
            flow.value = state
        }
    }

    class Coordinator {
        private val mutex = Mutex()
        suspend fun lock(block: suspend () -> Any?) = mutex.withLock { block() }
    }

    val cache = Cache()
    val collectors = AtomicInteger()
    val runner = SecureCipher(this, tasks)
    val coordinator = Coordinator()
    val writeActor = SecureCipher(scope, androidx.fragment.app.EndStore(this), ConsumeLambda(this, null, 4))

    companion object {
        suspend fun readFile(store: DataStore, hasLock: Boolean) = Data(if (store.file.exists()) store.file.readText() else null)
    }
}

/** Mode 2 reads the state, running the init runner first while there is no data; mode 0 counts a collector on. */
class StateLambda(val store: DataStore, continuation: Continuation<*>?, val mode: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(receiver: Any?): Any? {
        if (mode == 0) {
            store.collectors.incrementAndGet()
            return Unit
        }
        val state = store.cache.currentState
        if (state is UnInitialized || state is ReadException) {
            try {
                store.runner.runSuspend()
            } catch (e: Throwable) {
                store.cache.update(ReadException(e))
            }
        }
        return store.cache.currentState
    }
}

/** The update flow's completion action: counts the collector off. */
class CollectorCompletion(val store: DataStore, continuation: Continuation<*>?) : suspend (Any?, Any?) -> Any? {
    override suspend fun invoke(collector: Any?, cause: Any?): Any? {
        store.collectors.decrementAndGet()
        return Unit
    }
}

/** The take predicate: true while the store has not ended. */
class StatePredicate(val mode: Int, continuation: Continuation<*>?) : suspend (Any?) -> Any? {
    override suspend fun invoke(state: Any?): Any? = state !is Final
}

/** The init block: reads the file, applies the runner's tasks in order and writes the result when it changed. */
class InitBlock(val store: DataStore, val runner: SecureCipher, continuation: Continuation<*>?) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val read = DataStore.readFile(store, true).value
        var value = read
        for (task in runner.random as List<*>) value = (task as suspend (Any?) -> Any?)(value)
        if (value != read) store.file.writeText(value as String)
        return Data(value)
    }
}

/** An update message. */
class UpdateMessage(val transform: suspend (Any?) -> Any?, val ack: CompletableDeferred<Any?>, val state: State, val context: CoroutineContext)

/** Mode 3 is the actor's loop, mode 4 the store's consumer, mode 5 the producer block of an r4.ChannelFlow. */
class ConsumeLambda(val target: Any?, continuation: Continuation<*>?, val mode: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(argument: Any?): Any? {
        when (mode) {
            3 -> {
                val actor = target as SecureCipher
                val queue = actor.random as Channel<Any?>
                do {
                    (actor.cipher as ConsumeLambda)(queue.receive())
                } while ((actor.key as androidx.lifecycle.ValueFlow).pending.decrementAndGet() != 0)
            }
            4 -> {
                val store = target as DataStore
                val message = argument as UpdateMessage
                try {
                    store.runner.runSuspend()
                    val current = (store.cache.currentState as Data).value
                    val value = withContext(message.context) { message.transform(current) }
                    if (value != current) {
                        store.file.writeText(value as String)
                        store.cache.update(Data(value))
                    }
                    message.ack.complete(value)
                } catch (e: Throwable) {
                    message.ack.completeExceptionally(e)
                }
            }
            5 -> (target as r4.ChannelFlow).source.collect { (argument as ProducerScope<Any?>).send(it) }
        }
        return Unit
    }
}

/** The actor scope's completion handler: ends the store, closes the queue and fails each message still in it. */
class ActorCompletion(val onComplete: androidx.fragment.app.EndStore, val actor: SecureCipher) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        onComplete(cause)
        val queue = actor.random as Channel<Any?>
        queue.close(cause)
        while (true) {
            val message = queue.tryReceive().getOrNull() as UpdateMessage? ?: break
            message.ack.completeExceptionally(cause ?: CancellationException("The store's scope has ended"))
        }
    }
}
