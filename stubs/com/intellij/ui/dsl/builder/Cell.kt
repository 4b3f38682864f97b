// Stand-in for the IDE platform's Kotlin UI DSL (one component in a row): only the members this project calls, plain Swing.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import java.awt.GridBagConstraints
import javax.swing.JComponent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class Cell<out T : JComponent> internal constructor(val component: T, private val row: Row, private val constraints: GridBagConstraints) {
  internal val dialogPanel get() = row.panel.dialogPanel
  internal var filled = false
    private set

  fun gap(rightGap: RightGap): Cell<T> {
    constraints.insets.right = row.panel.spacing.horizontalSmallGap
    row.update(component, constraints)
    return this
  }

  fun align(align: AlignX): Cell<T> {
    constraints.fill = GridBagConstraints.HORIZONTAL
    constraints.weightx = 1.0
    filled = true
    row.update(component, constraints)
    return this
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> {
    component.task()
    return this
  }

  // called on every edit of the text of a path field
  fun onChanged(listener: (T) -> Unit): Cell<T> {
    val field = component as TextFieldWithBrowseButton
    field.textField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = listener(component)
      override fun removeUpdate(e: DocumentEvent) = listener(component)
      override fun changedUpdate(e: DocumentEvent) = listener(component)
    })
    return this
  }

  // checked when the dialog is confirmed; a non-null result keeps it open
  fun validationOnApply(callback: (T) -> ValidationInfo?): Cell<T> {
    dialogPanel.validationsOnApply.add { callback(component) }
    return this
  }
}
