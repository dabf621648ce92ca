/*
 * Exercises the plugin's coroutine entry points under Robolectric against small collaborators: a
 * result that records errors, a DataStore holding one temporary file's text, and a window backend
 * reporting an activity's bounds. Each test runs its coroutine through a blocking helper with a
 * ten-second timeout, then checks what was started, emitted, written or reported. Each store test
 * makes its own file and scope, so one store's failure or cancellation stays in that test.
 */
package app.plugin

import android.app.Activity
import android.content.Intent
import app.call.ShareCall
import app.share.Share
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginCoroutineTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Each error is kept as its three arguments, so the code is at index 0 and the details at
     * index 2.
     */
    private val errors = mutableListOf<List<Any?>>()
    private val result = object : MethodChannel.Result {
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            errors += listOf(errorCode, errorMessage, errorDetails)
        }
    }

    /**
     * withTimeout makes a coroutine that never finishes fail the test after ten seconds instead of
     * blocking the run.
     */
    private fun <T> run(block: suspend CoroutineScope.() -> T) = runBlocking { withTimeout(10_000, block) }

    private fun share(arguments: Map<*, *>, manager: ShareCall.Manager = ShareCall.Manager()) =
        run(PluginCoroutine.share(Share(application), ShareCall(result, ShareCall.Handler(manager)), arguments))

    /**
     * Each call writes text into a new temporary directory and gives the store a scope with its
     * own Job; tasks are transforms expected to run once on the first read.
     */
    private fun store(text: String, vararg tasks: suspend (Any?) -> Any?): q0.DataStore {
        val file = File(Files.createTempDirectory("store").toFile(), "value").apply { writeText(text) }
        return q0.DataStore(file, CoroutineScope(Dispatchers.Default + Job()), tasks.toList())
    }

    private suspend fun CoroutineScope.update(store: q0.DataStore, transform: suspend (Any?) -> Any?) =
        PluginCoroutine.update(store, transform).invoke(this)

    @Test
    fun shareStartsTheChooserOfATextIntent() {
        share(mapOf("text" to "Hello"))
        share(mapOf("text" to "Hello", "subject" to "Greeting"))
        // Each started activity has to be a chooser whose EXTRA_INTENT holds the send intent built
        // from the arguments.
        val sent = List(2) { shadowOf(application).nextStartedActivity }.map {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }
        assertEquals(Intent.ACTION_SEND, sent[0].action)
        assertEquals("text/plain", sent[0].type)
        assertEquals("Hello", sent[0].getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Greeting", sent[0].getStringExtra(Intent.EXTRA_SUBJECT))
        assertFalse(sent[1].hasExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun shareWithoutTextReportsTheFailure() {
        val manager = ShareCall.Manager().apply { callback = result }
        share(mapOf("subject" to "Greeting"), manager)
        // With no "text" argument the share is expected to fail with a NullPointerException,
        // reported once as "Share failed" with the exception as details, and no activity started.
        assertEquals(1, errors.size)
        assertEquals("Share failed", errors[0][0])
        assertTrue(errors[0][2] is NullPointerException)
        assertTrue(manager.isCalledBack.get())
        assertNull(manager.callback)
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun readDataGivesTheMigratedValueThenEachUpdate() = run {
        var runs = 0
        val store = store("a", { runs++; "$it+m" })
        val data = flow(PluginCoroutine.readData(store))
        assertEquals("a+m", data.first())

        val values = Channel<Any?>(Channel.UNLIMITED)
        val collecting = launch { data.collect { values.send(it) } }
        assertEquals("a+m", values.receive())
        // Appending "b" turns the migrated "a+m" into "a+mb"; update returns that value and the
        // running collector receives it as well.
        assertEquals("a+mb", update(store) { it as String + "b" })
        assertEquals("a+mb", values.receive())
        collecting.cancel()
        // Only one run: the migration applies to the first read, not to the second collection or
        // the update.
        assertEquals(1, runs)
        assertEquals("a+mb", store.file.readText())
    }

    @Test
    fun anUnreadableFileFailsTheDataFlow() = run {
        val store = store("a")
        // A directory in the file's place passes the existence check but cannot be read, so the
        // read fails with FileNotFoundException.
        store.file.delete()
        store.file.mkdir()
        val failure = runCatching { flow(PluginCoroutine.readData(store)).first() }.exceptionOrNull()
        assertTrue(failure is FileNotFoundException)
    }

    @Test
    fun aThrowingTransformFailsOnlyItsCaller() = run {
        val store = store("a")
        // The failing transform's exception reaches only this caller; the value stays "a" and the
        // next update still applies.
        val failure = runCatching { update(store) { throw IllegalStateException("no") } }.exceptionOrNull()
        assertEquals("no", failure?.message)
        assertEquals("ab", update(store) { it as String + "b" })
        assertEquals("ab", store.file.readText())
    }

    @Test
    fun cancellingTheStoreEndsItsDataFlowAndUpdates() = run {
        val store = store("a")
        val values = Channel<Any?>(Channel.UNLIMITED)
        val collecting = launch { flow(PluginCoroutine.readData(store)).collect { values.send(it) } }
        assertEquals("a", values.receive())
        (store.writeActor.storeName as CoroutineScope).cancel()
        collecting.join()
        assertTrue(runCatching { update(store) { it } }.exceptionOrNull() is CancellationException)
    }

    @Test
    fun produceAndCollectEmitsTheSourceInOrderOrItsError() = run {
        val seen = mutableListOf<Any?>()
        val collector = FlowCollector<Any?> { seen += it }
        val produce = { source: kotlinx.coroutines.flow.Flow<Any?> ->
            PluginCoroutine.produceAndCollect(collector, r4.ChannelFlow(source, EmptyCoroutineContext, -3, BufferOverflow.SUSPEND))
        }
        produce(flowOf(1, 2, 3)).invoke(this)
        assertEquals(listOf(1, 2, 3), seen)

        val failing = flow { emit(4); throw IllegalStateException("source failed") }
        // The source's own exception, thrown after emitting 4, propagates out of the
        // produce-and-collect call.
        val failure = runCatching { produce(failing).invoke(this) }.exceptionOrNull()
        assertEquals("source failed", failure?.message)
    }

    @Test
    fun trackLayoutGivesTheWindowBoundsAndRemovesItsListener() = run {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val backend = t1.WindowBackend()
        // first() takes the bounds that registration reports at once and then cancels the flow,
        // which must unregister the listener.
        val bounds = callbackFlow(PluginCoroutine.trackLayout(s1.LayoutTracker(backend), activity)).first()
        assertEquals(activity.windowManager.currentWindowMetrics.bounds, bounds)
        assertTrue(backend.listeners.isEmpty())
    }
}
