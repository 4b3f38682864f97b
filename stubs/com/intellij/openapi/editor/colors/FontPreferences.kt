// Stand-in for the IDE platform's editor font preferences: a held family, sub-families and sizes per family.
package com.intellij.openapi.editor.colors

import java.awt.Font

class FontPreferences {
  var fontFamily: String = Font.MONOSPACED
  var regularSubFamily: String? = null
  var boldSubFamily: String? = null
  val sizes: MutableMap<String, Float> = HashMap()

  fun getSize2D(fontFamily: String): Float = sizes[fontFamily] ?: DEFAULT_FONT_SIZE

  companion object {
    const val DEFAULT_FONT_SIZE: Float = 13f
  }
}
