// Stand-in for bundled library helpers (shortened into androidx.lifecycle): a pending count and value flow, and a completer.
package androidx.lifecycle

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Provider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import q0.Data
import q0.ReadException

/** Mode 7: [pending] is the actor's pending count. Mode 8: the values of the store states in [states]. */
class ValueFlow(val states: Any?, val mode: Int) : Flow<Any?> {
    constructor(mode: Int) : this(null, mode)

    val pending = AtomicInteger(0)

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) = (states as Flow<Any?>).collect {
        when (it) {
            is ReadException -> throw it.readException
            is Data -> collector.emit(it.value)
        }
    }
}

/** A completer that gives, as a provider, the value it was completed with, or throws its error. */
class Completer : CompletableFuture<Any?>(), Provider<Any?> {
    fun onSuccess(value: Any?) = complete(value)

    fun onError(error: Throwable) = completeExceptionally(error)

    override fun get(): Any? = try {
        super.get()
    } catch (e: ExecutionException) {
        throw e.cause!!
    }
}
