// Stand-in for the IDE platform's text antialiasing setting: per scope, from a system property, greyscale by default.
package com.intellij.ide.ui

import java.awt.RenderingHints

enum class AntialiasingType(private val hint: Any) {
  SUBPIXEL(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB),
  GREYSCALE(RenderingHints.VALUE_TEXT_ANTIALIAS_ON),
  OFF(RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

  companion object {
    @JvmStatic
    fun getKeyForCurrentScope(inEditor: Boolean): Any? {
      val setting = System.getProperty(if (inEditor) "editor.antialiasing" else "ide.antialiasing")
      return (entries.firstOrNull { it.name == setting } ?: GREYSCALE).hint
    }
  }
}
