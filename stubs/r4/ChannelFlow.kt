// Stand-in for the coroutine library's channel flow (shortened r4 package): a source flow with its context, capacity and overflow.
package r4

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow

class ChannelFlow(val source: Flow<Any?>, val context: CoroutineContext, val capacity: Int, val onBufferOverflow: BufferOverflow)
