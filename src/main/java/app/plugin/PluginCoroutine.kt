package app.plugin

import android.app.Activity
import android.content.Intent
import app.call.ShareCall
import app.share.Share
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.withContext

/** Suspend blocks used by the share plugin and the libraries bundled with it. */
@Suppress("UNCHECKED_CAST")
object PluginCoroutine {

    /** Builds the share intent off the main thread and starts it, reporting any failure. */
    fun share(share: Share, call: ShareCall, arguments: Map<*, *>): suspend CoroutineScope.() -> Unit = {
        val result = call.result
        val handler = call.handler
        try {
            // The intent is built on share.dispatcher; the block resumes in the caller's context
            // before the share is started.
            val intent = withContext(
                share.dispatcher,
                PluginLambda(share, arguments, null) as suspend CoroutineScope.() -> Intent
            )
            Share.startShare(share, intent)
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the Throwable branch, or a cancelled share
            // would be reported to the caller as "Share failed".
            throw e
        } catch (e: Throwable) {
            // Drop the pending callback before reporting the failure
            val manager = handler.manager
            // The callback is marked as answered and cleared before the error goes out, so the
            // call gets this failure as its result.
            manager.isCalledBack.set(true)
            manager.callback = null
            result.error("Share failed", e.message, e)
        }
    }

    /** Emits the current stored value, then the following updates. */
    fun readData(store: q0.DataStore): suspend FlowCollector<Any?>.() -> Unit = collect@{
        // The current state is read once on the context of store.scope before the update flow is
        // built.
        val state = withContext(
            store.scope.coroutineContext,
            q0.StateLambda(store, null, 2) as suspend CoroutineScope.() -> q0.State
        )
        // A q0.ReadException state rethrows its stored error, and a q0.Final state ends collection
        // without emitting anything.
        when (state) {
            is q0.Data -> emit(state.value)
            is q0.UnInitialized -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
            is q0.ReadException -> throw state.readException
            is q0.Final -> return@collect
            else -> {}
        }
        val updates = b2.OperatorFlow(
            10,
            androidx.lifecycle.ValueFlow(
                b2.OperatorFlow(
                    12,
                    b2.OperatorFlow(
                        13,
                        b2.OperatorFlow(11, q0.StateLambda(store, null, 0), store.cache.flow),
                        q0.StatePredicate(2, null)
                    ),
                    PluginLambda(state, null, 2)
                ),
                8
            ),
            q0.CollectorCompletion(store, null)
        )
        // This check runs before the collector receives any update, after the first value may
        // already have been emitted.
        if (this is q4.ThrowingCollector) throw this.error
        updates.collect(this)
    }

    /** Queues an update message for the store and waits for its result. */
    fun update(store: q0.DataStore, transform: suspend (Any?) -> Any?): suspend CoroutineScope.() -> Any? = {
        val ack = CompletableDeferred<Any?>()
        val message = q0.UpdateMessage(transform, ack, store.cache.currentState, this.coroutineContext)
        val actor = store.writeActor
        val offered = (actor.random as SendChannel<Any?>).trySend(message)
        if (offered.isClosed) {
            // A channel closed with a cause rethrows that cause; a normal close with no cause
            // surfaces as ClosedSendChannelException.
            throw offered.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
        }
        check(offered.isSuccess)
        // Only the first pending message starts the consumer
        if ((actor.key as androidx.lifecycle.ValueFlow).pending.getAndIncrement() == 0) {
            (actor.storeName as CoroutineScope).launch(block = q0.ConsumeLambda(actor, null, 3) as suspend CoroutineScope.() -> Unit)
        }
        ack.await()
    }

    /** Produces the flow's values into a channel and emits all of them to the collector. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun produceAndCollect(collector: FlowCollector<Any?>, flow: r4.ChannelFlow): suspend CoroutineScope.() -> Unit = {
        val context = flow.context
        val capacity = if (flow.capacity == -3) Channel.BUFFERED else flow.capacity
        val overflow = flow.onBufferOverflow
        val block = q0.ConsumeLambda(flow, null, 5)
        val channel = Channel<Any?>(capacity, overflow)
        val producer = p4.ProducerCoroutine(newCoroutineContext(context), channel)
        producer.start(CoroutineStart.ATOMIC, producer, block)
        collector.emitAll(producer)
    }

    /** Registers a layout listener for the activity and removes it when the channel closes. */
    fun trackLayout(tracker: s1.LayoutTracker, activity: Activity): suspend ProducerScope<Any?>.() -> Unit = {
        val listener = s1.LayoutListener(this)
        tracker.backend.registerLayoutChangeCallback(activity, g1.DirectExecutor(), listener)
        awaitClose(s0.RemoveListener(1, tracker, listener))
    }
}
