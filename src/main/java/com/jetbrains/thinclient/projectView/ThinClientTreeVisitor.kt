/*
 * Walks a pane's tree to the node with a given id, entering only the subtrees on that node's
 * ancestor chain.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.ui.tree.TreeVisitor
import com.jetbrains.rd.ide.model.ProjectViewPaneModel
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import javax.swing.tree.TreePath

// Finds the node with the id, going down through its ancestors only.
class ThinClientTreeVisitor(private val model: ProjectViewPaneModel, private val id: Int) : TreeVisitor {
  private val ancestors: Set<Int> by lazy {
    val parents = model.nodes.value.associate { it.id to it.parentId }
    // Built once from the model snapshot: for the chain 5 → 3 → 1 → no parent, the ancestors of 5
    // are {3, 1}.
    generateSequence(parents[id]) { parents[it] }.toSet()
  }

  override fun visit(path: TreePath): TreeVisitor.Action {
    // The root, which has a null id, and components that are not nodes are always entered.
    val nodeId = (path.lastPathComponent as? ThinClientProjectViewNode)?.id ?: return TreeVisitor.Action.CONTINUE
    return when (nodeId) {
      id -> TreeVisitor.Action.INTERRUPT
      in ancestors -> TreeVisitor.Action.CONTINUE
      else -> TreeVisitor.Action.SKIP_CHILDREN
    }
  }
}
