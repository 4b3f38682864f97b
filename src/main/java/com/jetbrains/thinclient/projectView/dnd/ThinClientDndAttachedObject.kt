package com.jetbrains.thinclient.projectView.dnd

import java.awt.datatransfer.Transferable

// What a drag onto a project view pane carries.
sealed class ThinClientDndAttachedObject {
  // nodes of the pane, by id; the name is the first one's
  data class ProjectViewItems(val name: String, val ids: List<Int>) : ThinClientDndAttachedObject()

  // files dragged from the client's machine
  data class LocalFiles(val filesTransferable: Transferable?) : ThinClientDndAttachedObject()
}
