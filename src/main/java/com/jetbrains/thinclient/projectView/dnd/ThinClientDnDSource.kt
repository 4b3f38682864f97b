/*
 * Acts as the drag source for the thin-client project view. Dragging packs the ids of the selected
 * nodes into a ProjectViewItems payload, and getName labels the drag from its payload. When a node
 * drag is not accepted by any drop target and is released outside the client window, dragDropEnd
 * sends the backend a copy request to move those files to the local file system. Local file
 * payloads are labelled from their transferable's file list.
 */
package com.jetbrains.thinclient.projectView.dnd

import com.intellij.ide.dnd.DnDAction
import com.intellij.ide.dnd.DnDDragStartBean
import com.intellij.ide.dnd.DnDEvent
import com.intellij.openapi.application.EDT
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.codeWithMe.model.DndFileFromBackendToClientFs
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rdclient.projectView.DnDClientSource
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane
import com.jetbrains.thinclient.projectView.dnd.ThinClientDndAttachedObject.LocalFiles
import com.jetbrains.thinclient.projectView.dnd.ThinClientDndAttachedObject.ProjectViewItems
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.dnd.DragSourceDropEvent
import java.io.File
import java.io.IOException
import javax.swing.SwingUtilities

class ThinClientDnDSource(private val pane: ThinClientProjectViewPane) : DnDClientSource(pane) {
  /**
   * Any selected object allows the drag, even one that is not a node, so startDragging can still
   * return null.
   */
  override fun canStartDragging(action: DnDAction?, dragOrigin: Point) = pane.selectedUserObjects.any()

  override fun startDragging(action: DnDAction?, dragOrigin: Point): DnDDragStartBean? {
    val items = pane.selectedUserObjects.filterIsInstance<ThinClientProjectViewNode>()
    if (items.isEmpty()) {
      return null
    }

    // The label comes from the first node, even when that node has no id.
    val dragName = items.first().name

    // Nodes without an id are skipped; if none has an id, no drag starts.
    val selectedIds = items.mapNotNull { it.id }

    return if (selectedIds.any()) {
      DnDDragStartBean(ProjectViewItems(dragName, selectedIds))
    } else {
      null
    }
  }

  override fun getName(bean: DnDDragStartBean): String? {
    return when(val attachedObj = bean.attachedObject) {
      is ProjectViewItems -> attachedObj.name
      is LocalFiles -> getCopiedFileName(attachedObj)
      else -> null
    }
  }

  @Suppress("UnstableApiUsage")
  override fun dragDropEnd(dragEvent: DnDEvent?, dropEvent: DragSourceDropEvent?) {
    // We handle only Project View items originated from the pane, so we ignore other events here
    if (dragEvent == null || dropEvent == null
        || dropEvent.dropSuccess
    ) return
    val attachedObject = dragEvent.attachedObject
    if (attachedObject !is ProjectViewItems) return

    // Runs on the EDT within the binding lifetime, because Swing coordinates and the tree are read
    // here.
    pane.binding.lifetime.coroutineScope.launch(Dispatchers.EDT) {
      val location = dropEvent.location ?: return@launch
      val parent = SwingUtilities.getRootPane(pane.tree) ?: return@launch

      // The drop point is converted in place from screen coordinates to root pane coordinates, so
      // contains can test it against the pane bounds; for example, (-5, 10) lies outside.
      SwingUtilities.convertPointFromScreen(location, parent)

      if (!parent.contains(location)) {
        // If the drop event occurred outside the client app, we handle this as a "drop out" case to perform the "download"
        val request = createProjectViewToClientFsDndRequest(attachedObject) ?: return@launch

        // The backend request is scheduled off the EDT.
        withContext(Dispatchers.Default) { scheduleRunDndActionOnBackend(request, pane) }
      }
    }
  }

  private fun createProjectViewToClientFsDndRequest(source: ProjectViewItems): AbstractRdProjectViewDndAction {
    // The files are always copied, with no ordering relative to other items.
    return DndFileFromBackendToClientFs(source.ids, RdDndActionType.Copy, RdDndOrderType.None)
  }

  /**
   * Returns a display name for the files being dragged (first file + remaining count).
   * Used for dragged local files.
   */
  private fun getCopiedFileName(data: LocalFiles): String? {
    val transferable = data.filesTransferable
    val flavor = DataFlavor.javaFileListFlavor

    @Suppress("UNCHECKED_CAST")
    val files = if (transferable != null && transferable.isDataFlavorSupported(flavor)) {
      try {
        // The cast yields null when the data is not a list.
        transferable.getTransferData(flavor) as? List<File>
      }
      catch (e: UnsupportedFlavorException) {
        null
      }
      catch (e: IOException) {
        null
      }
    } else {
      null
    }

    if (files.isNullOrEmpty()) {
      // A missing, unreadable or empty file list gets the failure text.
      return PlatformFrontendSplitBundle.message("project.view.drop.folder.failure")
    }

    val firstFile = files.first()
    // For example, the files a.txt, b and c give "a.txt" with a count of 2.
    val restOfFiles = files.size - 1

    return PlatformFrontendSplitBundle.message("project.view.drop.folder.item.name", firstFile.name, restOfFiles)
  }
}
