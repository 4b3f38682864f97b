// Stand-in for the IDE platform's rich tooltip: a plain Swing tooltip holding the description.
package com.intellij.ide

import javax.swing.JComponent
import javax.swing.ToolTipManager

class HelpTooltip {
  private var description: String? = null

  fun setDescription(description: String?): HelpTooltip = apply { this.description = description }

  fun installOn(component: JComponent) {
    component.toolTipText = description
  }

  companion object {
    @JvmStatic fun dispose(component: JComponent) {
      component.toolTipText = null
    }

    // Hides a tooltip being shown by switching the tooltip manager off and on.
    @JvmStatic fun hide(component: JComponent) {
      val manager = ToolTipManager.sharedInstance()
      if (manager.isEnabled) {
        manager.isEnabled = false
        manager.isEnabled = true
      }
    }
  }
}
