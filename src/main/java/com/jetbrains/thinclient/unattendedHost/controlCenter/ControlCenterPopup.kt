/*
 * Builds the unattended host's control-center popup, which shows the host name and direct link,
 * with a caption toolbar holding a Detach action, and shows it under the clicked label. Each show
 * removes the listener it left on the previous owner window and clears the detached flag in
 * ControlCenterDetachState. It then adds a PopupDetachListener for the new popup to the owner's
 * window before showing, so the popup receives that window's move and resize events from the
 * start.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.isDetached
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.setDetached
import java.awt.GridLayout
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * The control-center popup of the unattended host. Its caption toolbar detaches it; until then it closes when
 * its owner window moves or resizes.
 */
internal object ControlCenterPopup {
  /**
   * The window and listener added by the last show, kept so the next show can remove them; without
   * this, every opening would leave one more listener on the window.
   */
  private var ownerListener: Pair<Window, PopupDetachListener>? = null

  fun show(owner: JComponent) {
    ownerListener?.let { (window, listener) -> window.removeComponentListener(listener) }
    // The flag is cleared before the new popup exists, so a Detach made on an earlier popup does
    // not carry over.
    setDetached(false)
    val detachAction = object : AnAction("Detach") {
      override fun actionPerformed(e: AnActionEvent) = setDetached(true)

      override fun update(e: AnActionEvent) {
        // Detach is greyed out once the flag is set, so each popup can be detached once.
        e.presentation.isEnabled = !isDetached()
      }
    }
    val rightActionToolbar = ActionManager.getInstance().createActionToolbar("ControlCenterCaption", listOf(detachAction), true)
    val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(createContent(), null)
      .setTitle("Unattended host")
      .setCommandButton(ToolbarActiveComponent(rightActionToolbar))
      .createPopup()
    val window = SwingUtilities.getWindowAncestor(owner)
    // An owner outside any window gets no listener, and ownerListener still names the pair removed
    // above.
    if (window != null) {
      val listener = PopupDetachListener(popup)
      window.addComponentListener(listener)
      ownerListener = window to listener
    }
    popup.showUnderneathOf(owner)
  }

  private fun createContent(): JComponent {
    val manager = UnattendedHostManager.getInstance()
    return JPanel(GridLayout(0, 1)).apply {
      border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
      add(JLabel("Host: ${manager.hostName}"))
      // remoteDevDirectLink gives null before the host has a link, which shows as "not started".
      add(JLabel("Link: ${manager.remoteDevDirectLink() ?: "not started"}"))
    }
  }
}
