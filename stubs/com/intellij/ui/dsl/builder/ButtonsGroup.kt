// Stand-in for the IDE platform's Kotlin UI DSL (a group of radio buttons bound to one value): only the members this project calls, plain Swing.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import javax.swing.AbstractButton
import javax.swing.ButtonGroup

class ButtonsGroup internal constructor(private val dialogPanel: DialogPanel) {
  private val group = ButtonGroup()
  private val values = LinkedHashMap<AbstractButton, Any?>()

  internal fun add(button: AbstractButton, value: Any?) {
    group.add(button)
    values[button] = value
  }

  // selects the button of the property's value; apply() stores the value of the selected button
  fun <T> bind(prop: MutableProperty<T>, type: Class<T>): ButtonsGroup {
    values.entries.firstOrNull { it.value == prop.get() }?.key?.isSelected = true
    dialogPanel.applyCallbacks.add {
      values.entries.firstOrNull { it.key.isSelected }?.let { prop.set(type.cast(it.value)) }
    }
    return this
  }
}
