// Stand-in for the IDE platform's usage statistics of toolbar clicks; this stand-in collects nothing.
package com.intellij.internal.statistic.collectors.fus.ui.persistence

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import java.awt.event.MouseEvent

object ToolbarClicksCollector {
  @JvmStatic
  fun record(action: AnAction, place: String, event: MouseEvent, dataContext: DataContext) {}
}
