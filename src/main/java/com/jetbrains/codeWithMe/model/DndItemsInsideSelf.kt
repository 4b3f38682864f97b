package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType

// Nodes of a pane dropped on another node of the same pane.
data class DndItemsInsideSelf(
  val ids: List<Int>,
  val targetId: Int,
  override val actionType: RdDndActionType,
  override val orderType: RdDndOrderType,
) : AbstractRdProjectViewDndAction()
