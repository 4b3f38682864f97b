// Stand-in for the IDE platform's action event.
package com.intellij.openapi.actionSystem

import java.awt.event.InputEvent

/**
 * Holds only these five values; the platform's event also gives the project.
 */
class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String,
  val uiKind: ActionUiKind,
  val inputEvent: InputEvent?,
) {
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    @JvmStatic
    fun createEvent(dataContext: DataContext, presentation: Presentation, place: String, uiKind: ActionUiKind,
                    inputEvent: InputEvent?): AnActionEvent = AnActionEvent(dataContext, presentation, place, uiKind, inputEvent)
  }
}
