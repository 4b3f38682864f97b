// Stand-in for the IDE platform's UI metrics: unscaled borders and the theme sizes this project reads.
package com.intellij.util.ui

import java.awt.Insets
import javax.swing.border.EmptyBorder

class JBValue(private val value: Int) {
  val float: Float get() = value.toFloat()
}

object JBUI {
  object Borders {
    @JvmStatic fun empty(): EmptyBorder = EmptyBorder(0, 0, 0, 0)
    @JvmStatic fun emptyTop(offset: Int): EmptyBorder = EmptyBorder(offset, 0, 0, 0)
  }

  object CurrentTheme {
    object MainToolbar {
      object Dropdown {
        @JvmStatic fun borderInsets(): Insets = Insets(3, 8, 3, 8)
      }

      object Button {
        @JvmStatic fun hoverArc(): JBValue = JBValue(12)
      }
    }
  }
}
