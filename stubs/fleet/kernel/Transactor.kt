// Stand-in for the kernel's transactor as a coroutine context element: it publishes the clock of the changes it has applied.
package fleet.kernel

import fleet.util.VectorClock
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

interface Transactor : CoroutineContext.Element {
  val clock: StateFlow<VectorClock>

  override val key: CoroutineContext.Key<*> get() = Transactor

  companion object : CoroutineContext.Key<Transactor>
}
