// Stand-in for the IDE platform's project view pane: a tree of the project with its selection; only the members this
// project calls, plain Swing.
package com.intellij.ide.projectView.impl

import com.intellij.ide.SelectInTarget
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

abstract class AbstractProjectViewPane(protected val myProject: Project) : UiDataProvider, Disposable {
  // a pane whose selection is made asynchronously
  interface ProjectViewPaneWithAsyncSelect

  protected var myTree: JTree? = null
  private var expandedPaths: List<TreePath> = emptyList()

  val tree: JTree
    get() = myTree ?: error("The pane $id has no tree before its component is created")

  abstract fun getId(): String

  @get:JvmName("getPaneId")
  val id: String
    get() = getId()

  abstract fun getWeight(): Int
  abstract fun getTitle(): String
  abstract fun getIcon(): Icon

  open fun supportsManualOrder(): Boolean = false
  open fun supportsAbbreviatePackageNames(): Boolean = true
  open fun supportsCompactDirectories(): Boolean = true
  open fun supportsFlattenModules(): Boolean = true
  open fun supportsHideEmptyMiddlePackages(): Boolean = true
  open fun supportsShowExcludedFiles(): Boolean = true
  open fun supportsShowLibraryContents(): Boolean = true
  open fun supportsShowModules(): Boolean = true
  open fun supportsFoldersAlwaysOnTop(): Boolean = true
  open fun supportsSortByType(): Boolean = true
  open fun supportsSortByTime(): Boolean = true

  abstract fun createComponent(): JComponent
  abstract fun createSelectInTarget(): SelectInTarget
  abstract fun updateFromRoot(restoreExpandedPaths: Boolean): ActionCallback
  abstract fun select(element: Any?, file: VirtualFile?, requestFocus: Boolean)

  // a pane without drag and drop
  protected open fun enableDnD() {}

  /**
   * Puts nothing into the sink, whereas the platform's pane supplies its selection there, so a
   * subclass here must add any data it needs itself.
   */
  override fun uiDataSnapshot(sink: DataSink) {}

  override fun dispose() {
    myTree = null
  }

  protected fun saveExpandedPaths() {
    val tree = myTree ?: return
    expandedPaths = tree.getExpandedDescendants(TreePath(tree.model.root ?: return))?.toList().orEmpty()
  }

  protected fun restoreExpandedPaths() {
    val tree = myTree ?: return
    expandedPaths.forEach(tree::expandPath)
  }

  val selectedUserObjects: Array<Any>
    get() = selectedPaths.map { userObject(it) }.toTypedArray()

  fun <T> getSelectedNodes(nodeClass: Class<T>): List<T> =
    selectedPaths.map { userObject(it) }.filter(nodeClass::isInstance).map(nodeClass::cast)

  private val selectedPaths: List<TreePath>
    get() = myTree?.selectionPaths.orEmpty().toList()

  private fun userObject(path: TreePath): Any {
    val node = path.lastPathComponent
    return (node as? DefaultMutableTreeNode)?.userObject ?: node
  }
}
