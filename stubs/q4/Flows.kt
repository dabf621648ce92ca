// Stand-in for the coroutine library's flow internals (shortened q4 package).
package q4

import kotlinx.coroutines.flow.FlowCollector

/** A collector that fails with [error]. */
class ThrowingCollector(val error: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw error
}
