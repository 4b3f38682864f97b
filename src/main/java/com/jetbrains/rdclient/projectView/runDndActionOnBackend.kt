package com.jetbrains.rdclient.projectView

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane
import kotlinx.coroutines.launch

private val LOG = Logger.getInstance(DnDClientTarget::class.java)

// Hands the action to the host through the pane's model, in the background, for as long as the pane is bound.
internal fun runDndActionOnBackend(action: AbstractRdProjectViewDndAction, pane: ThinClientProjectViewPane) {
  val binding = pane.binding
  binding.lifetime.coroutineScope.launch {
    try {
      binding.model.runDndAction.startSuspending(binding.lifetime, action)
    } catch (e: Exception) {
      LOG.warn("Drag-and-drop action $action failed", e)
    }
  }
}
