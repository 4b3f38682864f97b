// Stand-in for the IDE platform's tree helpers: only the members this project calls, plain Swing.
package com.intellij.util.ui.tree

import com.intellij.ui.tree.TreeVisitor
import javax.swing.JTree
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

object TreeUtil {
  // Swing's tree UI already binds the navigation keys (arrows, Home, End, Page Up/Down).
  @JvmStatic
  fun installActions(tree: JTree?) {}

  // Depth-first walk from the root: the path the visitor interrupts at, or null.
  @JvmStatic
  fun visit(model: TreeModel, visitor: TreeVisitor): TreePath? {
    val root = model.root ?: return null
    return visit(model, TreePath(root), visitor)
  }

  private fun visit(model: TreeModel, path: TreePath, visitor: TreeVisitor): TreePath? {
    when (visitor.visit(path)) {
      TreeVisitor.Action.INTERRUPT -> return path
      TreeVisitor.Action.SKIP_CHILDREN -> return null
      TreeVisitor.Action.CONTINUE -> {}
    }
    val node = path.lastPathComponent
    for (i in 0 until model.getChildCount(node)) {
      visit(model, path.pathByAddingChild(model.getChild(node, i)), visitor)?.let { return it }
    }
    return null
  }

  @JvmStatic
  fun promiseMakeVisible(tree: JTree, visitor: TreeVisitor): Promise<TreePath> {
    val path = visit(tree.model, visitor) ?: return Promises.rejectedPromise(NoSuchElementException("No tree path is accepted by $visitor"))
    tree.makeVisible(path)
    return Promises.resolvedPromise(path)
  }

  @JvmStatic
  fun selectPath(tree: JTree, path: TreePath) {
    tree.selectionPath = path
    tree.scrollPathToVisible(path)
  }
}
