// Stand-in for the IDE platform's font family service: picks the face "<family> <sub-family>" through plain AWT.
package com.intellij.openapi.editor.impl

import java.awt.Font

object FontFamilyService {
  // A named sub-family carries the weight itself, so only the italic part of the style is applied on top of it.
  @JvmStatic
  fun getFont(family: String, regularSubFamily: String?, boldSubFamily: String?, style: Int, size: Float): Font {
    val subFamily = if (style and Font.BOLD != 0) boldSubFamily else regularSubFamily
    return if (subFamily == null) Font(family, style, 1).deriveFont(size)
    else Font("$family $subFamily", style and Font.ITALIC, 1).deriveFont(size)
  }
}
