package com.jetbrains.rd.ide.model

import com.jetbrains.codeWithMe.model.AbstractRdProjectViewDndAction
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

// A project view pane the other side shows here: its look, its nodes, and the drag-and-drop actions it runs.
class ProjectViewPaneModel(
  val id: String,
  val weight: Int,
  val name: String,
  val icon: IconModel?,
  val popupActionGroup: String,
  val dndEnabled: Boolean,
) {
  val nodes: Property<List<ProjectViewNodeModel>> = Property(emptyList())
  val runDndAction: RdCall<AbstractRdProjectViewDndAction, Unit> = RdCall()
}
