// Stand-in for the kernel's causality wait: until the transactor of the context has applied the changes the clock names.
package fleet.kernel

import fleet.util.CompressedVectorClock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

private const val AWAIT_TIMEOUT_MS = 30_000L

suspend fun CompressedVectorClock.await() {
  val transactor = coroutineContext[Transactor] ?: return
  withTimeoutOrNull(AWAIT_TIMEOUT_MS) { transactor.clock.first { it.covers(this@await) } }
    ?: throw TimedOutWaitingForClockException(this)
}
