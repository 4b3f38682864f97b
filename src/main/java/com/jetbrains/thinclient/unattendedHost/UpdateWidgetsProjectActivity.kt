/*
 * Runs at project startup, but only in unattended host mode. It switches to the EDT and asks the
 * project's status bar widget manager to refresh the write-locks indicator and the thin-client
 * status widget.
 */
package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.jetbrains.thinclient.internal.ThinClientWriteLocksIndicatorFactory
import com.jetbrains.thinclient.widgets.ThinClientStatusBarWidgetFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateWidgetsProjectActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Outside unattended mode the activity returns at once and leaves both widgets untouched.
    if (!UnattendedHostSession.isUnattendedMode) {
      return
    }

    // ModalityState.any() lets this block run on the EDT even while a modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // Nothing to refresh while the project frame has no status bar
      if (WindowManager.getInstance().getStatusBar(project) == null) {
        return@withContext
      }
      val statusBarWidgetsManager = project.service<StatusBarWidgetsManager>()
      // Each widget is refreshed by passing its factory class to updateWidget.
      statusBarWidgetsManager.updateWidget(ThinClientWriteLocksIndicatorFactory::class.java)
      statusBarWidgetsManager.updateWidget(ThinClientStatusBarWidgetFactory::class.java)
    }
  }
}
