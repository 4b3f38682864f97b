package com.jetbrains.thinclient.widgets

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Factory of the status-bar widget that shows the unattended host's link, or that the host has not been given its address yet.
 */
class ThinClientStatusBarWidgetFactory : StatusBarWidgetFactory {
  override fun getId(): String = "ThinClientStatusBarWidget"

  override fun isAvailable(project: Project): Boolean = UnattendedHostSession.isUnattendedMode

  override fun createWidget(project: Project): StatusBarWidget = object : StatusBarWidget {
    private val label = JLabel("Unattended host: " + (UnattendedHostManager.getInstance().remoteDevDirectLink() ?: "starting"))

    override fun ID(): String = getId()

    override fun getComponent(): JComponent = label
  }
}
