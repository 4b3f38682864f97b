package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType

// Nodes of a pane dropped outside the client, to be downloaded to the client's machine.
data class DndFileFromBackendToClientFs(
  val ids: List<Int>,
  override val actionType: RdDndActionType,
  override val orderType: RdDndOrderType,
) : AbstractRdProjectViewDndAction()
