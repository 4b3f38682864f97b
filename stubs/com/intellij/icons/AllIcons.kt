// Stand-in for the IDE platform's icon set: plain painted 16x16 icons, one colour per icon.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * Each icon is a filled circle inside its 16-pixel square, unlike the platform's icons, which come
 * from image resources.
 */
private class DotIcon(private val color: Color) : Icon {
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = color
    g.fillOval(x + 3, y + 3, 10, 10)
  }
}

object AllIcons {
  object Debugger {
    @JvmField val Console: Icon = DotIcon(Color(0x3592C4))
  }

  object General {
    @JvmField val BalloonError: Icon = DotIcon(Color(0xDB5860))
    @JvmField val InspectionsOK: Icon = DotIcon(Color(0x59A869))
    @JvmField val ContextHelp: Icon = DotIcon(Color(0x9AA7B0))
  }

  object Process {
    @JvmField val Step_passive: Icon = DotIcon(Color(0xAFB1B3))
  }

  object Toolwindows {
    @JvmField val ToolWindowProject: Icon = DotIcon(Color(0xF4AF3D))
  }
}
