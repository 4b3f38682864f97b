// Stand-in for the IDE platform's simple dialog: only the members this project calls, a plain modal JDialog.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.FlowLayout
import java.awt.Frame
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.WindowConstants

open class DialogBuilder {
  private var centerPanel: JComponent? = null
  private var title: String? = null
  private val actions = ArrayList<CustomizableAction>()

  class CustomizableAction internal constructor(internal val exitCode: Int) {
    internal var text: String = if (exitCode == OK_EXIT_CODE) "OK" else "Cancel"

    fun setText(text: String) {
      this.text = text
    }
  }

  fun setCenterPanel(panel: JComponent) {
    centerPanel = panel
  }

  fun setTitle(title: String) {
    this.title = title
  }

  fun addOkAction(): CustomizableAction = CustomizableAction(OK_EXIT_CODE).also { actions.add(it) }

  fun addCancelAction(): CustomizableAction = CustomizableAction(CANCEL_EXIT_CODE).also { actions.add(it) }

  // Shows the dialog modally and returns the exit code of the action that closed it (cancel when the window is closed).
  // OK first checks the form panels in the center panel and keeps the dialog open while one reports a problem.
  fun show(): Int {
    var exitCode = CANCEL_EXIT_CODE
    val dialog = JDialog(null as Frame?, title, true)
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    for (action in actions) {
      buttons.add(JButton(action.text).apply {
        addActionListener {
          val problems = if (action.exitCode == OK_EXIT_CODE) validate(centerPanel) else emptyList()
          if (problems.isNotEmpty()) {
            JOptionPane.showMessageDialog(dialog, problems.joinToString("\n") { it.message }, title, JOptionPane.WARNING_MESSAGE)
          }
          else {
            exitCode = action.exitCode
            dialog.dispose()
          }
        }
      })
    }
    centerPanel?.let { dialog.contentPane.add(it, BorderLayout.CENTER) }
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
    return exitCode
  }

  private fun validate(component: Component?): List<ValidationInfo> = when (component) {
    is DialogPanel -> component.validateAll()
    is Container -> component.components.flatMap(::validate)
    else -> emptyList()
  }

  private companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}
