/*
 * Toolbar action whose update reads UnattendedHostManager and UnattendedHostSession and writes
 * host name, link, icon and a StatusLabelUpdate into the presentation, which its custom
 * HostLabelDropdown displays. Performing it opens ControlCenterPopup under the clicked component.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomComponentAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Key
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession
import com.jetbrains.thinclient.unattendedHost.controlCenter.ui.HostLabelDropdown
import javax.swing.JComponent

/**
 * Main-toolbar label of the unattended host: its name, link and status. Clicking it opens the control center.
 */
class UnattendedHostMenuLabelAction : AnAction(), CustomComponentAction {
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
    HostLabelDropdown(this, place, presentation)

  override fun update(e: AnActionEvent) {
    val manager = UnattendedHostManager.getInstance()
    val link = manager.remoteDevDirectLink()
    // Checked in order: outside unattended mode the status is OFF whatever the link; inside it, a
    // null link gives STARTING and any link READY. E.g. unattended with no link yet gives
    // STARTING: enabled, console icon.
    val status = when {
      !UnattendedHostSession.isUnattendedMode -> UnattendedHostStatus.OFF
      link == null -> UnattendedHostStatus.STARTING
      else -> UnattendedHostStatus.READY
    }
    e.presentation.text = manager.hostName
    e.presentation.description = link
    e.presentation.icon = if (status == UnattendedHostStatus.READY) AllIcons.General.InspectionsOK else AllIcons.Debugger.Console
    // The status travels as a client property under STATUS_KEY with no custom text, so the label
    // shows the status's own text.
    e.presentation.putClientProperty(STATUS_KEY, StatusLabelUpdate(status, null))
    // Only OFF disables the label.
    e.presentation.isEnabled = status != UnattendedHostStatus.OFF
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The popup is placed under the Swing component of the input event; without such an event
    // nothing opens.
    val owner = e.inputEvent?.component as? JComponent ?: return
    ControlCenterPopup.show(owner)
  }

  companion object {
    val STATUS_KEY: Key<StatusLabelUpdate> = Key.create("UnattendedHostMenuLabelAction.status")
  }
}
