package com.jetbrains.rdclient.projectView

import com.intellij.ide.dnd.DnDDragStartBean
import com.intellij.ide.dnd.DnDSource
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane

// A drag source in a project view pane whose drops the host carries out.
abstract class DnDClientSource(pane: ThinClientProjectViewPane) : DnDSource {
  // the name the dragged items are shown with
  abstract fun getName(bean: DnDDragStartBean): String?

  protected fun scheduleRunDndActionOnBackend(action: AbstractRdProjectViewDndAction, pane: ThinClientProjectViewPane) =
    runDndActionOnBackend(action, pane)
}
