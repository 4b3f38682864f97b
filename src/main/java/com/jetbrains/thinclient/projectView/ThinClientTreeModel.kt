/*
 * Serves a pane's flat node list to a JTree as a tree, grouping the nodes by parent id into a map
 * that is replaced as a whole on each rebuild. Listeners are told of structure or presentation
 * changes.
 */
package com.jetbrains.thinclient.projectView

import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

// The tree of a pane's nodes, rebuilt from the model's nodes when they change or when it is invalidated.
class ThinClientTreeModel(private val binding: ThinClientProjectViewPaneBinding) : TreeModel {
  /**
   * A copy-on-write list, so listeners may be added or removed while an event is being sent.
   */
  private val listeners = CopyOnWriteArrayList<TreeModelListener>()
  /**
   * The root has no descriptor and so a null id, which makes its children the nodes whose parentId
   * is null.
   */
  private val root = ThinClientProjectViewNode(binding.project, null)

  @Volatile
  private var children: Map<Int?, List<ThinClientProjectViewNode>> = emptyMap()

  init {
    // Each change of the model's nodes rebuilds the map on the event dispatch thread while the
    // binding's lifetime lasts.
    binding.model.nodes.advise(binding.lifetime) { runOrInvokeLater { invalidate() } }
  }

  fun invalidate() {
    // For example, node 1 with no parent and nodes 2 and 3 under 1 give {null: [1], 1: [2, 3]},
    // with siblings in model order; the new nodes still match old paths because nodes compare by
    // id.
    children = binding.model.nodes.value.groupBy({ it.parentId }) { ThinClientProjectViewNode(binding.project, it) }
    val event = TreeModelEvent(this, TreePath(root))
    listeners.forEach { it.treeStructureChanged(event) }
  }

  // tells the tree that the nodes at the paths changed: their structure, or only their presentation
  fun refresh(paths: List<TreePath>, structure: Boolean) {
    for (path in paths) {
      val parent = path.parentPath
      // A structure change, or a path with no parent, is sent for the path itself; a presentation
      // change is sent to the parent with the child's index.
      val event = if (structure || parent == null) TreeModelEvent(this, path)
      else TreeModelEvent(this, parent, intArrayOf(getIndexOfChild(parent.lastPathComponent, path.lastPathComponent)), arrayOf(path.lastPathComponent))
      listeners.forEach { if (structure) it.treeStructureChanged(event) else it.treeNodesChanged(event) }
    }
  }

  fun runOrInvokeLater(action: () -> Unit) {
    if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)
  }

  private fun childrenOf(parent: Any?): List<ThinClientProjectViewNode> =
    children[(parent as? ThinClientProjectViewNode)?.id].orEmpty()

  override fun getRoot(): Any = root
  override fun getChild(parent: Any?, index: Int): Any = childrenOf(parent)[index]
  override fun getChildCount(parent: Any?): Int = childrenOf(parent).size
  override fun isLeaf(node: Any?): Boolean = childrenOf(node).isEmpty()
  override fun getIndexOfChild(parent: Any?, child: Any?): Int = childrenOf(parent).indexOf(child)
  override fun valueForPathChanged(path: TreePath?, newValue: Any?) {}
  override fun addTreeModelListener(l: TreeModelListener) { listeners.add(l) }
  override fun removeTreeModelListener(l: TreeModelListener) { listeners.remove(l) }
}
