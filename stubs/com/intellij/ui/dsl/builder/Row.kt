// Stand-in for the IDE platform's Kotlin UI DSL (one line of cells): only the members this project calls, plain Swing (GridBagLayout).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.TextFieldWithBrowseButton
import java.awt.Color
import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.util.Vector
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton

/**
 * Each row here is its own GridBagLayout panel, with cells placed left to right and a fixed right
 * gap after each cell. The platform's DSL instead lays rows out in one shared grid, so there cells
 * line up in columns across rows.
 */
class Row internal constructor(internal val panel: Panel, private val component: JPanel, private val constraints: GridBagConstraints) {
  private val cells = ArrayList<Cell<*>>()

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun comment(text: String): Cell<JLabel> = cell(JLabel(text).apply {
    foreground = Color.GRAY
    font = font.deriveFont(font.size2D - 1)
  })

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  // the button stands for value in the enclosing buttons group
  fun radioButton(text: String, value: Any? = null): Cell<JRadioButton> =
    cell(JRadioButton(text)).also { panel.buttonsGroup?.add(it.component, value) }

  fun textFieldWithBrowseButton(browseDialogTitle: String? = null): Cell<TextFieldWithBrowseButton> =
    cell(TextFieldWithBrowseButton(browseDialogTitle))

  fun <T> comboBox(items: Collection<T>): Cell<JComboBox<T>> = cell(JComboBox(Vector(items)))

  // a borderless button drawn as a hyperlink
  fun link(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply {
    isBorderPainted = false
    isContentAreaFilled = false
    margin = Insets(0, 0, 0, 0)
    foreground = Color(0x2470B3)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addActionListener(action)
  })

  fun topGap(topGap: TopGap): Row {
    constraints.insets.top = panel.spacing.verticalSmallGap
    (component.parent.layout as GridBagLayout).setConstraints(component, constraints)
    return this
  }

  internal fun update(cell: JComponent, constraints: GridBagConstraints) {
    (component.layout as GridBagLayout).setConstraints(cell, constraints)
  }

  // without a filling cell the cells keep to the left
  internal fun finish() {
    if (cells.none { it.filled }) component.add(Box.createHorizontalGlue(), GridBagConstraints().apply { gridx = cells.size; weightx = 1.0 })
  }

  private fun <T : JComponent> cell(cellComponent: T): Cell<T> {
    val cellConstraints = GridBagConstraints().apply {
      gridx = cells.size
      anchor = GridBagConstraints.WEST
      insets = Insets(0, 0, 0, panel.spacing.horizontalDefaultGap)
    }
    component.add(cellComponent, cellConstraints)
    return Cell(cellComponent, this, cellConstraints).also { cells.add(it) }
  }
}
