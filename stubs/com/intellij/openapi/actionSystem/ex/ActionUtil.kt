// Stand-in for the IDE platform's action helpers: update before perform, then perform.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

object ActionUtil {
  // Updates the action for the event and tells whether it may be performed.
  @JvmStatic
  fun lastUpdateAndCheckDumb(action: AnAction, e: AnActionEvent, visibilityMatters: Boolean): Boolean {
    action.update(e)
    return e.presentation.isEnabled
  }

  @JvmStatic
  fun performDumbAwareWithCallbacks(action: AnAction, e: AnActionEvent, performRunnable: () -> Unit) {
    performRunnable()
  }
}
