/*
 * Offers a status-bar widget, only in unattended mode, whose label reports whether the write lock
 * is held.
 */
package com.jetbrains.thinclient.internal

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.util.application
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Status-bar widget that shows whether a write action holds the application's write lock.
 */
class ThinClientWriteLocksIndicatorFactory : StatusBarWidgetFactory {
  override fun getId(): String = "ThinClientWriteLocksIndicator"

  /**
   * Outside unattended mode the factory offers no widget for any project.
   */
  override fun isAvailable(project: Project): Boolean = UnattendedHostSession.isUnattendedMode

  override fun createWidget(project: Project): StatusBarWidget = object : StatusBarWidget {
    // The state is read once, when the widget is created; nothing in this widget changes the label
    // afterwards.
    private val label = JLabel(if (application.isWriteActionInProgress) "Write lock: held" else "Write lock: free")

    // The widget uses the same id as its factory.
    override fun ID(): String = getId()

    override fun getComponent(): JComponent = label
  }
}
