// Stand-in for the IDE platform's text attributes: a font style (plain, bold, italic bits) and a foreground colour.
package com.intellij.ui

import java.awt.Color

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    @JvmField
    val GRAY_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(0, Color.GRAY)
  }
}
