// Stand-in for the IDE platform's form panel: only the members this project calls, plain Swing.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

// A panel whose components are bound to values: apply() writes the components' values back.
class DialogPanel(layout: LayoutManager) : JPanel(layout) {
  internal val applyCallbacks = ArrayList<() -> Unit>()
  internal val validationsOnApply = ArrayList<() -> ValidationInfo?>()

  fun apply() = applyCallbacks.forEach { it() }

  fun validateAll(): List<ValidationInfo> = validationsOnApply.mapNotNull { it() }
}
