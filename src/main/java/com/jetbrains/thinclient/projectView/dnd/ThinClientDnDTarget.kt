/*
 * Handles drops onto the thin-client project view tree by turning the dragged object into a source
 * and the last node of the tree path into a target, then sending the matching action to the
 * backend. A source is either items already in the view, sent by their ids, or a native drop that
 * carries a Java file list, whose absolute paths become remote file addresses. When the target has
 * no id, the file list can't be read or the list is empty, execute returns without scheduling
 * anything.
 */
package com.jetbrains.thinclient.projectView.dnd

import com.intellij.ide.dnd.DnDNativeTarget
import com.jetbrains.codeWithMe.model.DndFileFromClientFsToBackend
import com.jetbrains.codeWithMe.model.DndItemsInsideSelf
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rd.ide.model.RdDndTargetType
import com.jetbrains.rdclient.projectView.DnDClientTarget
import com.jetbrains.rdserver.clipboard.toRemoteFileAddress
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException
import javax.swing.tree.TreePath

class ThinClientDnDTarget(private val pane: ThinClientProjectViewPane) :
    DnDClientTarget<ThinClientDndAttachedObject, ThinClientProjectViewNode>(pane) {
    
    override fun getSource(obj: Any): ThinClientDndAttachedObject? {
        return extractSupportedSourceOrNull(obj)
    }

    override fun getTarget(path: TreePath): ThinClientProjectViewNode? {
        // Any other component type yields null, so that path is not a drop target.
        return when (val lastPathComponent = path.lastPathComponent) {
            is ThinClientProjectViewNode -> lastPathComponent
            else -> null
        }
    }

    override fun getTargetOrderType(target: ThinClientProjectViewNode): RdDndTargetType {
        // A node without a descriptor falls back to the Default target type.
        return target.descriptor?.dndTargetType ?: RdDndTargetType.Default
    }

    override fun execute(source: ThinClientDndAttachedObject, target: ThinClientProjectViewNode, orderType: RdDndOrderType, actionType: RdDndActionType) {
        // A node without an id cannot be addressed on the backend, so the drop is ignored.
        val targetId = target.id ?: return

        when (source) {
            is ThinClientDndAttachedObject.ProjectViewItems -> {
                // Items dragged inside the project view
                scheduleRunDndActionOnBackend(DndItemsInsideSelf(source.ids, targetId, actionType, orderType), pane)
            }
            is ThinClientDndAttachedObject.LocalFiles -> {
                // Files dragged in from the client file system
                source.filesTransferable?.let { transferable ->
                    if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        // This return leaves execute itself, not only the let block.
                        return
                    }
                    // A read failure becomes null, and the following ?. steps then skip building
                    // and scheduling the action.
                    return@let try {
                        transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
                    } catch (e: UnsupportedFlavorException) {
                        null
                    } catch (e: IOException) {
                        null
                    }
                }?.map {
                    (it as File).absolutePath.toRemoteFileAddress()
                }?.let {
                    // For example, a transferable whose file list has zero entries maps to an
                    // empty list and sends nothing.
                    if (it.isEmpty()) {
                        null
                    } else {
                        DndFileFromClientFsToBackend(it, targetId, actionType, orderType)
                    }
                }?.let { action ->
                    scheduleRunDndActionOnBackend(action, pane)
                }
            }
            else -> {}
        }
    }

    private fun extractSupportedSourceOrNull(obj: Any?): ThinClientDndAttachedObject? {
        return when {
            obj is ThinClientDndAttachedObject -> {
                obj
            }
            // A native drop is accepted only if its transferable offers javaFileListFlavor;
            // execute checks the flavor again before reading the files.
            obj is DnDNativeTarget.EventInfo && obj.isFileFromLocalFileSystem() -> {
                ThinClientDndAttachedObject.LocalFiles(obj.transferable)
            }
            else -> null
        }
    }
    
    private fun DnDNativeTarget.EventInfo.isFileFromLocalFileSystem(): Boolean {
        return this.transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
    }
}
