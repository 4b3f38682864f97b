package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType

// Files of the client's machine dropped on a node of a pane.
data class DndFileFromClientFsToBackend(
  val files: List<RemoteFileAddress>,
  val targetId: Int,
  override val actionType: RdDndActionType,
  override val orderType: RdDndOrderType,
) : AbstractRdProjectViewDndAction()
