// Stand-in for the IDE platform's background-loading tree model: here it asks the wrapped model directly.
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import com.intellij.util.ui.tree.TreeUtil
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

class AsyncTreeModel(private val model: TreeModel, showLoadingNode: Boolean, parent: Disposable) : TreeModel by model {
  // walks the tree with the visitor; the promise holds the path it stopped at, or null
  fun accept(visitor: TreeVisitor, allowLoading: Boolean): Promise<TreePath?> = Promises.resolvedPromise(TreeUtil.visit(model, visitor))
}
