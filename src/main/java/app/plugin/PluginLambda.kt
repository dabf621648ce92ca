package app.plugin

import android.content.Intent
import app.share.Share
import kotlin.coroutines.Continuation

/** The plugin's suspend lambdas; the mode selects the job. */
class PluginLambda : suspend (Any?) -> Any? {
    private val mode: Int
    private val value: Any?

    /** Builds the chooser of a plain-text share of the arguments' text and subject. */
    constructor(share: Share, arguments: Map<*, *>, continuation: Continuation<*>?) {
        this.mode = 1
        this.value = arguments
    }

    /** Mode 2: the drop predicate, true while the value is the start [state] itself. */
    constructor(state: Any?, continuation: Continuation<*>?, mode: Int) {
        this.mode = mode
        this.value = state
    }

    override suspend fun invoke(argument: Any?): Any? = when (mode) {
        2 -> argument === value
        else -> {
            val arguments = value as Map<*, *>
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, arguments["text"] as String)
            (arguments["subject"] as String?)?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
            Intent.createChooser(intent, null)
        }
    }
}
