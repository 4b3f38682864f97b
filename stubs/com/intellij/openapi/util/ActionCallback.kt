// Stand-in for the IDE platform's action callback: done or rejected, whichever comes first.
package com.intellij.openapi.util

class ActionCallback {
  var isDone: Boolean = false
    private set
  var isRejected: Boolean = false
    private set

  fun setDone() {
    if (!isRejected) isDone = true
  }

  fun setRejected() {
    if (!isDone) isRejected = true
  }

  companion object {
    @JvmField val DONE: ActionCallback = ActionCallback().apply { setDone() }
    @JvmField val REJECTED: ActionCallback = ActionCallback().apply { setRejected() }
  }
}
