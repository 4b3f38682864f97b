/*
 * Drives a drop in a project view tree: update accepts the drag only while resolve finds a source
 * in the attached object, a tree path under the pointer and a target for that path. drop resolves
 * again, picks Move or Copy from the event and an order from where the pointer falls in the row,
 * then hands everything to execute. Subclasses decide what counts as a source and a target, and
 * can pass a finished action to the host through scheduleRunDndActionOnBackend.
 */
package com.jetbrains.rdclient.projectView

import com.intellij.ide.dnd.DnDAction
import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDTarget
import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType
import com.jetbrains.rd.ide.model.RdDndTargetType
import com.jetbrains.thinclient.projectView.ThinClientProjectViewPane
import javax.swing.tree.TreePath

// A drop target in a project view pane: finds the dragged source S and the target node T under the pointer,
// and has the drop carried out.
abstract class DnDClientTarget<S : Any, T : Any>(private val pane: ThinClientProjectViewPane) : DnDTarget {
  abstract fun getSource(obj: Any): S?
  abstract fun getTarget(path: TreePath): T?
  abstract fun getTargetOrderType(target: T): RdDndTargetType
  abstract fun execute(source: S, target: T, orderType: RdDndOrderType, actionType: RdDndActionType)

  override fun update(event: DnDEvent): Boolean = resolve(event) != null

  override fun drop(event: DnDEvent) {
    val (source, target, path) = resolve(event) ?: return
    // Any action other than MOVE becomes Copy.
    val actionType = if (event.action == DnDAction.MOVE) RdDndActionType.Move else RdDndActionType.Copy
    execute(source, target, orderType(target, path, event), actionType)
  }

  private fun resolve(event: DnDEvent): Triple<S, T, TreePath>? {
    val source = getSource(event.attachedObject ?: return null) ?: return null
    val point = event.point ?: return null
    // Takes the closest row, so a point below the last row still resolves to that row.
    val path = pane.tree.getClosestPathForLocation(point.x, point.y) ?: return null
    val target = getTarget(path) ?: return null
    return Triple(source, target, path)
  }

  // on an ordered target, the upper and lower quarters of its row mean before and after it
  private fun orderType(target: T, path: TreePath, event: DnDEvent): RdDndOrderType {
    if (getTargetOrderType(target) != RdDndTargetType.Ordered) return RdDndOrderType.None
    val bounds = pane.tree.getPathBounds(path) ?: return RdDndOrderType.None
    val y = event.point?.y ?: return RdDndOrderType.None
    return when {
      // For a row at y=100 with height 20: y from 100 to 104 is Before, 115 to 119 is After, and
      // 105 to 114 is None.
      y < bounds.y + bounds.height / 4 -> RdDndOrderType.Before
      y >= bounds.y + bounds.height * 3 / 4 -> RdDndOrderType.After
      else -> RdDndOrderType.None
    }
  }

  protected fun scheduleRunDndActionOnBackend(action: AbstractRdProjectViewDndAction, pane: ThinClientProjectViewPane) =
    runDndActionOnBackend(action, pane)
}
