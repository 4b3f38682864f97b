package com.jetbrains.thinclient.unattendedHost.controlCenter

import com.intellij.openapi.ui.popup.JBPopup
import com.jetbrains.thinclient.unattendedHost.controlCenter.parts.isDetached

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

internal class PopupDetachListener(private val popup: JBPopup) : ComponentAdapter() {
  override fun componentMoved(e: ComponentEvent?) {
    checkDetached()
  }

  override fun componentResized(e: ComponentEvent?) {
    checkDetached()
  }

  // Closes the popup when the owner moves or resizes, unless the popup is detached
  private fun checkDetached() {
    if (!isDetached()) {
      popup.cancel()
    }
  }
}
