// Stand-in for the IDE platform's Kotlin UI DSL (bindings of cells to values): only the members this project calls.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import javax.swing.AbstractButton
import javax.swing.JComboBox
import kotlin.reflect.KMutableProperty0

fun <T> KMutableProperty0<T>.toMutableProperty(): MutableProperty<T> = MutableProperty({ get() }, { set(it) })

// null (no choice) leaves the property as it is
fun <T : Any> KMutableProperty0<T>.toNullableProperty(): MutableProperty<T?> = MutableProperty({ get() }, { if (it != null) set(it) })

fun <T : TextFieldWithBrowseButton> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> {
  component.text = prop.get()
  dialogPanel.applyCallbacks.add { prop.set(component.text) }
  return this
}

fun <T> Cell<JComboBox<T>>.bindItem(prop: MutableProperty<T?>): Cell<JComboBox<T>> {
  component.selectedItem = prop.get()
  @Suppress("UNCHECKED_CAST")
  dialogPanel.applyCallbacks.add { prop.set(component.selectedItem as T?) }
  return this
}

fun <T : AbstractButton> Cell<T>.selected(value: Boolean): Cell<T> {
  component.isSelected = value
  return this
}
