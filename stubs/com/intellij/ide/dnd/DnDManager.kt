// Stand-in for the IDE platform's drag-and-drop manager, over AWT drag and drop: a drag from a registered source
// carries its object inside this JVM; a drag from elsewhere carries a DnDNativeTarget.EventInfo.
package com.intellij.ide.dnd

import java.awt.Component
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DragSource
import java.awt.dnd.DragSourceAdapter
import java.awt.dnd.DragSourceDropEvent
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.MouseEvent
import javax.swing.JComponent

class DnDManager private constructor() {
  private var currentDrag: Pair<DnDSource, DnDEvent>? = null

  // a drag was started and has not ended yet
  val isDragToStartBeforeClick: Boolean
    get() = currentDrag != null

  // a click ends the drag that is still going on, without a drop
  fun processMouseClicked(e: MouseEvent, component: Component) {
    val (source, event) = currentDrag ?: return
    currentDrag = null
    source.dragDropEnd(event, null)
  }

  fun registerSource(source: DnDSource, component: JComponent?) {
    component ?: return
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(component, DnDConstants.ACTION_COPY_OR_MOVE) { gesture ->
      val action = action(gesture.dragAction)
      if (!source.canStartDragging(action, gesture.dragOrigin)) return@createDefaultDragGestureRecognizer
      val bean = source.startDragging(action, gesture.dragOrigin) ?: return@createDefaultDragGestureRecognizer
      val event = DnDEvent(action, bean.attachedObject, gesture.dragOrigin)
      currentDrag = source to event
      // No drag image is passed, so none follows the pointer; the platform's manager shows the
      // image that the source's createDraggedImage returns.
      gesture.startDrag(null, LocalTransferable, object : DragSourceAdapter() {
        override fun dragDropEnd(dropEvent: DragSourceDropEvent) {
          currentDrag = null
          source.dragDropEnd(event, dropEvent)
        }
      })
    }
  }

  fun registerTarget(target: DnDTarget, component: JComponent?) {
    component ?: return
    component.dropTarget = DropTarget(component, object : DropTargetAdapter() {
      override fun dragOver(e: DropTargetDragEvent) {
        if (target.update(event(e.dropAction, e.transferable, e.location))) e.acceptDrag(e.dropAction) else e.rejectDrag()
      }

      override fun drop(e: DropTargetDropEvent) {
        val event = event(e.dropAction, e.transferable, e.location)
        if (!target.update(event)) {
          e.rejectDrop()
          return
        }
        e.acceptDrop(e.dropAction)
        target.drop(event)
        e.dropComplete(true)
      }
    })
  }

  private fun event(dropAction: Int, transferable: Transferable, point: Point): DnDEvent =
    DnDEvent(action(dropAction), currentDrag?.second?.attachedObject ?: DnDNativeTarget.EventInfo(transferable), point)

  private fun action(dndConstant: Int) = if (dndConstant == DnDConstants.ACTION_MOVE) DnDAction.MOVE else DnDAction.COPY

  // the object itself stays in currentDrag; other applications see no data
  private object LocalTransferable : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = emptyArray()
    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = false
    override fun getTransferData(flavor: DataFlavor): Any = throw java.awt.datatransfer.UnsupportedFlavorException(flavor)
  }

  companion object {
    private val instance = DnDManager()

    @JvmStatic fun getInstance(): DnDManager = instance
  }
}
