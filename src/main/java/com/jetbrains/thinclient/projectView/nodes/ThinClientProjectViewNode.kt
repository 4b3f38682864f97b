/*
 * Wraps a pane node's model for the tree, exposing its id, name and file, and passing navigation
 * on to the model.
 */
package com.jetbrains.thinclient.projectView.nodes

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.ProjectViewNodeModel

// A node of a pane's tree; the root has no descriptor. Nodes are equal when their ids are.
class ThinClientProjectViewNode(project: Project, descriptor: ProjectViewNodeModel?) :
  AbstractTreeNode<ProjectViewNodeModel?>(project, descriptor), Navigatable {

  val descriptor: ProjectViewNodeModel? get() = value
  val id: Int? get() = value?.id
  val name: String get() = value?.name.orEmpty()
  val virtualFile: VirtualFile? get() = value?.file

  override fun navigate(requestFocus: Boolean) {
    // Fires the model's navigate signal; on the root, which has no descriptor, nothing happens.
    value?.navigate?.fire(requestFocus)
  }

  /**
   * Only ids count, so every node with a null id equals the root, and all such nodes hash to 0.
   */
  override fun equals(other: Any?): Boolean = other is ThinClientProjectViewNode && other.id == id
  override fun hashCode(): Int = id ?: 0
  override fun toString(): String = name
}
