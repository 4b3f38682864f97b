// Stand-in for the IDE platform's UI helpers: only the members this project calls, plain Swing behaviour.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.SwingUtilities
import javax.swing.text.StyleContext

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
  }

  // The same font, with Swing's fallback fonts for the characters it lacks.
  @JvmStatic
  fun getFontWithFallback(font: Font): Font =
    StyleContext.getDefaultStyleContext().getFont(font.family, font.style, font.size).deriveFont(font.size2D)
}
