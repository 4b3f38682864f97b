package com.jetbrains.rd.ide.model

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.util.reactive.Signal

// One node of a project view pane; a node without a parent is a top-level one.
class ProjectViewNodeModel(
  val id: Int,
  val parentId: Int?,
  val name: String,
  val file: VirtualFile?,
  val dndTargetType: RdDndTargetType,
) {
  // fired with requestFocus when the user opens the node
  val navigate: Signal<Boolean> = Signal()
}
