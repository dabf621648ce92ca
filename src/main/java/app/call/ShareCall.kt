package app.call

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/** A share request: the caller's result and the handler whose manager tracks the open share sheet. */
class ShareCall(val result: MethodChannel.Result, val handler: Handler) {
    class Handler(val manager: Manager)

    class Manager {
        val isCalledBack = AtomicBoolean(false)

        /** The result still owed for an open share sheet. */
        var callback: MethodChannel.Result? = null
    }
}
