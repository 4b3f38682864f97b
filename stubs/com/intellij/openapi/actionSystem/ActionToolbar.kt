// Stand-in for the IDE platform's action toolbar contract.
package com.intellij.openapi.actionSystem

import java.awt.Component
import java.awt.Dimension
import javax.swing.JComponent

interface ActionToolbar {
  val component: JComponent

  fun updateActionsImmediately()

  companion object {
    @JvmField val DEFAULT_MINIMUM_BUTTON_SIZE: Dimension = Dimension(22, 22)

    // The toolbar that holds the component, if any.
    @JvmStatic
    fun findToolbarBy(component: Component?): ActionToolbar? {
      var current = component
      while (current != null && current !is ActionToolbar) current = current.parent
      return current as ActionToolbar?
    }
  }
}
