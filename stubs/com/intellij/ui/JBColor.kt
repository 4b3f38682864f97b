// Stand-in for the IDE platform's theme colours, read from the Swing look and feel.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

object JBColor {
  @JvmField val PanelBackground: Color = UIManager.getColor("Panel.background") ?: Color(0xF2F2F2)

  @JvmStatic fun foreground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK

  @JvmStatic fun namedColor(propertyName: String, defaultColor: Color): Color = UIManager.getColor(propertyName) ?: defaultColor
}
