// Stand-in for the IDE platform's popup factory: a popup is an undecorated window owned by the frame, with a
// caption (title and command button) above its content.
package com.intellij.openapi.ui.popup

import com.intellij.ui.ActiveComponent
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Point
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities

class ComponentPopupBuilder internal constructor(private val content: JComponent) {
  private var title: String? = null
  private var commandButton: ActiveComponent? = null

  fun setTitle(title: String?): ComponentPopupBuilder = apply { this.title = title }

  fun setCommandButton(commandButton: ActiveComponent): ComponentPopupBuilder = apply { this.commandButton = commandButton }

  fun createPopup(): JBPopup = WindowPopup(content, title, commandButton)
}

private class WindowPopup(content: JComponent, title: String?, commandButton: ActiveComponent?) : JBPopup {
  private val panel = JPanel(BorderLayout()).apply {
    border = BorderFactory.createEtchedBorder()
    add(JPanel(BorderLayout()).apply {
      add(JLabel(title ?: ""), BorderLayout.WEST)
      commandButton?.let { add(it.getComponent(), BorderLayout.EAST) }
    }, BorderLayout.NORTH)
    add(content, BorderLayout.CENTER)
  }
  private var window: JWindow? = null

  override val isVisible: Boolean get() = window?.isVisible == true

  /**
   * Closes only through cancel(), unlike the IDE platform's popup, which also closes on an outside
   * click.
   */
  override fun showUnderneathOf(component: Component) {
    val popupWindow = JWindow(SwingUtilities.getWindowAncestor(component))
    popupWindow.contentPane.add(panel)
    popupWindow.pack()
    val location = Point(0, component.height)
    SwingUtilities.convertPointToScreen(location, component)
    popupWindow.location = location
    popupWindow.isVisible = true
    window = popupWindow
  }

  override fun cancel() {
    window?.dispose()
    window = null
  }
}

class JBPopupFactory private constructor() {
  /**
   * The preferable focus component is ignored here; the IDE platform focuses it when the popup
   * opens.
   */
  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content)

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}
