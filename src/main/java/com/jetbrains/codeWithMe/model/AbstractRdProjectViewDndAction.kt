package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.RdDndActionType
import com.jetbrains.rd.ide.model.RdDndOrderType

// A drag-and-drop in a project view pane, for the host to carry out.
abstract class AbstractRdProjectViewDndAction {
  abstract val actionType: RdDndActionType
  abstract val orderType: RdDndOrderType
}
