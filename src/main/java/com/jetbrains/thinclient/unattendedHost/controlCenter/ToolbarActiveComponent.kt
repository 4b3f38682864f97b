/*
 * Exposes an action toolbar as an active component, returning the toolbar's Swing component after
 * making it transparent and borderless on every request.
 */
package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.ui.ActiveComponent
import com.intellij.util.ui.JBUI

import javax.swing.JComponent

internal class ToolbarActiveComponent(private val rightActionToolbar: ActionToolbar) : ActiveComponent.Adapter() {

  override fun getComponent(): JComponent =
    rightActionToolbar.component.apply {
      // Non-opaque, so the container's background shows through behind the toolbar.
      isOpaque = false
      border = JBUI.Borders.empty()
    }
}
