// Stand-in for the IDE platform's toolbar button look: a rounded highlight while hovered or pressed.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionButtonComponent
import java.awt.Color
import java.awt.Graphics
import javax.swing.JComponent

open class ActionButtonLook {
  open fun paintBackground(g: Graphics, component: JComponent) {
    val state = (component as? ActionButtonComponent)?.getPopState() ?: ActionButtonComponent.NORMAL
    if (state == ActionButtonComponent.NORMAL) return
    // Fixed translucent black takes the place of the platform look's theme colours.
    g.color = if (state == ActionButtonComponent.PUSHED) Color(0, 0, 0, 0x30) else Color(0, 0, 0, 0x18)
    g.fillRoundRect(0, 0, component.width, component.height, 6, 6)
  }

  open fun updateUI() {}

  companion object {
    @JvmField val SYSTEM_LOOK: ActionButtonLook = ActionButtonLook()
  }
}
