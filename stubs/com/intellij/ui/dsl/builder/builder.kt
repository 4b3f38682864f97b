// Stand-in for the IDE platform's Kotlin UI DSL (entry point): builds plain Swing panels laid out with GridBagLayout.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.GridBagLayout

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel(GridBagLayout())
  Panel(dialogPanel, dialogPanel).init()
  return dialogPanel
}
