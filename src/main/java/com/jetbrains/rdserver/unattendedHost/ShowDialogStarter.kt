/*
 * Handles a command that names a dialog by its second argument, both when the IDE starts with it
 * and when a running IDE is passed it, and runs IDE actions by id on the UI thread.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Command that shows an IDE dialog on the unattended host; the dialog is named by the first argument after the command.
 */
class ShowDialogStarter : ModernApplicationStarter() {
  /**
   * args[0] is the command itself; without a further argument, null is passed on.
   */
  override suspend fun start(args: List<String>) {
    processExternalCommandLineDialog(args.getOrNull(1))
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    processExternalCommandLineDialog(args.getOrNull(1))

  internal suspend fun invokeAction(actionId: String) {
    // An unknown action id throws rather than doing nothing.
    val action = ActionManager.getInstance().getAction(actionId) ?: error("No action $actionId")
    // The action is updated and performed on the event dispatch thread.
    withContext(Dispatchers.EDT) {
      val event = AnActionEvent.createEvent(DataManager.getInstance().getDataContext(null), Presentation(),
                                            "ShowDialogStarter", ActionUiKind.NONE, null)
      // The action runs only when its update leaves it enabled and it may run in the current dumb
      // state.
      if (ActionUtil.lastUpdateAndCheckDumb(action, event, false)) {
        ActionUtil.performDumbAwareWithCallbacks(action, event) { action.actionPerformed(event) }
      }
    }
  }
}
