// Stand-in for the maker's reactive library (lifetimes): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Only alive or ended here, unlike the library's canceling and terminating states; ending runs
 * actions newest first.
 */
open class Lifetime internal constructor(parent: Lifetime?) {
  private val terminationActions = ArrayList<() -> Unit>()

  @Volatile
  private var alive = true

  val isAlive: Boolean
    get() = alive

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob()).also { scope -> onTermination { scope.cancel() } }
  }

  init {
    parent?.onTermination { terminateTree() }
  }

  fun onTermination(action: () -> Unit) {
    if (this === eternal) return
    val runNow = synchronized(terminationActions) {
      if (alive) terminationActions.add(action)
      !alive
    }
    if (runNow) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  protected fun terminateTree() {
    val actions = synchronized(terminationActions) {
      if (!alive) return
      alive = false
      terminationActions.toList().also { terminationActions.clear() }
    }
    actions.asReversed().forEach { it() }
  }

  companion object {
    // never ends
    val eternal: Lifetime = Lifetime(null)
  }
}
