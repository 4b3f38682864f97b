/*
 * Drives the control-center popup through real Swing windows: a frame with the host label in its
 * toolbar is built on the event thread, the label is clicked with synthetic mouse events, and the
 * popup is found as the frame's visible owned JWindow. Tests cover the caption toolbar's look,
 * closing on move or resize, and staying open once detached. Swing access goes through onEdt, and
 * closing happens later on the event queue, so checks poll with waitFor.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.jetbrains.rdserver.ports.PortConstants
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.isDetached
import com.jetbrains.thinclient.unattendedHost.controlCenter.ui.HostLabelDropdown
import java.awt.BorderLayout
import java.awt.Container
import java.awt.Insets
import java.awt.event.MouseEvent
import java.net.InetAddress
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

// Opens real windows: run under a display (xvfb-run in CI).
class ControlCenterPopupTest {
  private lateinit var frame: JFrame
  private lateinit var dropdown: HostLabelDropdown

  /**
   * Runs block on the event thread and waits; an exception inside is caught by runCatching and
   * rethrown on the test thread, so a failing check inside a block still fails the test.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
  }

  /**
   * Polls up to 100 times, 20 ms apart, about two seconds in all, before giving up with false.
   */
  private fun waitFor(condition: () -> Boolean): Boolean {
    repeat(100) {
      if (onEdt(condition)) return true
      Thread.sleep(20)
    }
    return false
  }

  @BeforeEach
  fun openFrame() {
    showFrame()
    // Let the window system's own move and resize events of the new frame pass before a popup opens
    Thread.sleep(500)
    // An empty event-thread task flushes the events queued during the sleep.
    onEdt {}
  }

  private fun showFrame() = onEdt {
    val manager = UnattendedHostManager.getInstance()
    manager.setUnattendedMode(true)
    // Giving the host a loopback address and port provides a link, so the label is READY and
    // enabled and therefore clickable.
    manager.initUnattendedMode(InetAddress.getLoopbackAddress(), PortConstants.DEFAULT_PORT)
    val toolbar = ActionManager.getInstance().createActionToolbar("MainToolbar", listOf(UnattendedHostMenuLabelAction()), true)
    frame = JFrame("test").apply {
      contentPane.add(toolbar.component, BorderLayout.NORTH)
      setBounds(100, 100, 400, 300)
      isVisible = true
    }
    // single() fails the setup unless the toolbar produced exactly one component, the
    // HostLabelDropdown.
    dropdown = toolbar.component.components.single() as HostLabelDropdown
  }

  @AfterEach
  fun closeFrame() = onEdt {
    // Popups are owned windows of the frame, disposed first so none carries over into the next
    // test.
    frame.ownedWindows.forEach { it.dispose() }
    frame.dispose()
    UnattendedHostManager.getInstance().setUnattendedMode(false)
  }

  private fun openPopup(): JWindow = onEdt {
    // The full entered, pressed, released sequence a real left click would produce.
    for (id in listOf(MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
      dropdown.dispatchEvent(MouseEvent(dropdown, id, 0L, 0, 1, 1, 1, false, MouseEvent.BUTTON1))
    }
    // single() fails if no popup, or more than one, is visible.
    frame.ownedWindows.filterIsInstance<JWindow>().single { it.isVisible }
  }

  /**
   * Depth-first search for the first ActionToolbar among nested containers.
   */
  private fun Container.captionToolbar(): ActionToolbar? =
    components.firstNotNullOfOrNull { it as? ActionToolbar ?: (it as? Container)?.captionToolbar() }

  @Test
  fun `clicking the label opens the control center with a transparent caption toolbar`() {
    val popup = openPopup()
    val caption = onEdt { popup.contentPane.captionToolbar()!!.component }
    assertFalse(caption.isOpaque)
    assertEquals(Insets(0, 0, 0, 0), (caption.border as EmptyBorder).borderInsets)
  }

  @Test
  fun `moving or resizing the window closes the popup`() {
    val popup = openPopup()
    onEdt { frame.setLocation(150, 120) }
    // The popup closes later on the event queue, so the test polls rather than asserting at once.
    assertTrue(waitFor { !popup.isVisible })

    // Reopening checks that a second show hooks the window again after removing the first popup's
    // listener.
    val reopened = openPopup()
    onEdt { frame.setSize(450, 350) }
    assertTrue(waitFor { !reopened.isVisible })
  }

  @Test
  fun `a detached popup stays when the window moves or resizes`() {
    val popup = openPopup()
    // The caption toolbar's single button is the Detach action.
    onEdt { (popup.contentPane.captionToolbar()!!.component.components.single() as JButton).doClick() }
    assertTrue(isDetached())
    onEdt {
      frame.setLocation(160, 130)
      frame.setSize(420, 320)
    }
    // The condition is always false, so this waits the full two seconds, giving any pending close
    // time to happen before visibility is checked.
    waitFor { false }
    assertTrue(onEdt { popup.isVisible })
  }
}
