// Stand-in for the IDE platform's Kotlin UI DSL (a column of rows): only the members this project calls, plain Swing (GridBagLayout).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

class Panel internal constructor(private val container: JPanel, internal val dialogPanel: DialogPanel) {
  internal var spacing: SpacingConfiguration = IntelliJSpacingConfiguration()
  internal var buttonsGroup: ButtonsGroup? = null
  private var rowCount = 0

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val component = JPanel(GridBagLayout())
    val row = Row(this, component, add(component))
    if (label != null) row.label(label)
    row.init()
    row.finish()
    return row
  }

  fun panel(init: Panel.() -> Unit): Panel {
    val nested = Panel(JPanel(GridBagLayout()), dialogPanel)
    nested.spacing = spacing
    nested.buttonsGroup = buttonsGroup
    add(nested.container)
    nested.init()
    return nested
  }

  // the rows built by init use the given gaps
  fun customizeSpacingConfiguration(spacingConfiguration: SpacingConfiguration, init: Panel.() -> Unit) {
    val previous = spacing
    spacing = spacingConfiguration
    init()
    spacing = previous
  }

  // the radio buttons built by init form one group
  fun buttonsGroup(title: String? = null, init: Panel.() -> Unit): ButtonsGroup {
    val group = ButtonsGroup(dialogPanel)
    if (!title.isNullOrEmpty()) row { label(title) }
    val previous = buttonsGroup
    buttonsGroup = group
    init()
    buttonsGroup = previous
    return group
  }

  private fun add(component: JComponent): GridBagConstraints {
    val constraints = GridBagConstraints().apply {
      gridy = rowCount
      weightx = 1.0
      fill = GridBagConstraints.HORIZONTAL
      anchor = GridBagConstraints.WEST
      if (rowCount > 0) insets.top = spacing.verticalComponentGap
    }
    rowCount++
    container.add(component, constraints)
    return constraints
  }
}
