/*
 * Exercises HostLabelDropdown directly on the event thread, without windows: it must mirror its
 * presentation (text, tooltip from description, icon, and the StatusLabelUpdate under STATUS_KEY),
 * perform its action once per enabled left click, skip actions whose update disables the
 * presentation, and remove and re-add its host label. The helpers find children by type and
 * position: the first JLabel is expected to carry the icon and the last the host name, and the
 * assertions depend on that order.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rdserver.ports.PortConstants
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.thinclient.unattendedHost.controlCenter.ui.HostLabelDropdown
import com.jetbrains.thinclient.unattendedHost.controlCenter.ui.StatusLabel
import java.awt.event.MouseEvent
import java.net.InetAddress
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostLabelDropdownTest {
  /**
   * JUnit Jupiter creates a new instance per test method, so the count starts at 0 in each test.
   */
  private var performed = 0
  private val countingAction = object : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
      performed++
    }
  }

  @AfterEach
  fun leaveUnattendedMode() = UnattendedHostManager.getInstance().setUnattendedMode(false)

  /**
   * StatusLabel extends JLabel, so labels() includes the status label as well.
   */
  private fun HostLabelDropdown.labels() = components.filterIsInstance<JLabel>()
  private fun HostLabelDropdown.statusLabel() = components.filterIsInstance<StatusLabel>().single()
  private fun HostLabelDropdown.hostLabel() = labels().last()

  /**
   * Events go straight to the component; button lets a test send a right click instead.
   */
  private fun HostLabelDropdown.click(button: Int = MouseEvent.BUTTON1) {
    for (id in listOf(MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
      dispatchEvent(MouseEvent(this, id, 0L, 0, 1, 1, 1, false, button))
    }
  }

  private fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

  @Test
  fun `the toolbar label shows the unattended host and its status`() = onEdt {
    val manager = UnattendedHostManager.getInstance()
    manager.setUnattendedMode(true)
    // Giving the host a link makes the status READY and enables the label.
    manager.initUnattendedMode(InetAddress.getLoopbackAddress(), PortConstants.DEFAULT_PORT)
    val toolbar = ActionManager.getInstance().createActionToolbar("MainToolbar", listOf(UnattendedHostMenuLabelAction()), true)
    val dropdown = toolbar.component.components.single() as HostLabelDropdown

    assertEquals(manager.hostName, dropdown.hostLabel().text)
    // The link reaches the tooltip through the presentation's description.
    assertEquals(manager.remoteDevDirectLink(), dropdown.toolTipText)
    assertEquals(UnattendedHostStatus.READY.text, dropdown.statusLabel().text)
    assertTrue(dropdown.isEnabled)
  }

  @Test
  fun `the label follows its presentation`() = onEdt {
    val presentation = Presentation("first")
    val dropdown = HostLabelDropdown(countingAction, "MainToolbar", presentation)
    assertEquals("first", dropdown.hostLabel().text)

    // No update is called after these changes, so the dropdown must follow the presentation by
    // itself.
    presentation.text = "second"
    presentation.description = "the host's link"
    presentation.icon = AllIcons.General.BalloonError
    presentation.putClientProperty(UnattendedHostMenuLabelAction.STATUS_KEY, StatusLabelUpdate(UnattendedHostStatus.STARTING, null))
    assertEquals("second", dropdown.hostLabel().text)
    assertEquals("the host's link", dropdown.toolTipText)
    assertSame(AllIcons.General.BalloonError, dropdown.labels().first().icon)
    assertEquals(UnattendedHostStatus.STARTING.text, dropdown.statusLabel().text)

    // Custom text takes the place of the status text, here "custom" instead of Off.
    presentation.putClientProperty(UnattendedHostMenuLabelAction.STATUS_KEY, StatusLabelUpdate(UnattendedHostStatus.OFF, "custom"))
    assertEquals("custom", dropdown.statusLabel().text)
  }

  @Test
  fun `only a left click on an enabled label performs the action, once`() = onEdt {
    val dropdown = HostLabelDropdown(countingAction, "MainToolbar", Presentation("host"))
    dropdown.click()
    assertEquals(1, performed)

    // BUTTON3, a right click, does not perform the action.
    dropdown.click(MouseEvent.BUTTON3)
    assertEquals(1, performed)

    // Disabling the component itself also blocks clicks.
    dropdown.isEnabled = false
    dropdown.click()
    assertEquals(1, performed)
  }

  @Test
  fun `a disabled presentation keeps the action from being performed`() = onEdt {
    // Only the action's update disables the presentation, so the dropdown has to consult update
    // before performing.
    val disabledAction = object : AnAction() {
      override fun update(e: AnActionEvent) = e.presentation.setEnabled(false)
      override fun actionPerformed(e: AnActionEvent) {
        performed++
      }
    }
    HostLabelDropdown(disabledAction, "MainToolbar", Presentation("host")).click()
    assertEquals(0, performed)
  }

  @Test
  fun `the host label is taken out and put back`() = onEdt {
    val dropdown = HostLabelDropdown(countingAction, "MainToolbar", Presentation("host"))
    val hostLabel = dropdown.hostLabel()
    // Hiding twice must not fail, and one show then puts the label back exactly once.
    dropdown.updateShowState(false)
    assertFalse(hostLabel in dropdown.components)
    dropdown.updateShowState(false)
    dropdown.updateShowState(true)
    assertEquals(1, dropdown.components.count { it === hostLabel })
  }
}
