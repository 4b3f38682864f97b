// Stand-in for the IDE platform's action: performed with an event, updated before it is shown or performed.
package com.intellij.openapi.actionSystem

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JComponent

abstract class AnAction(text: String? = null) {
  val templatePresentation: Presentation = Presentation(text)

  abstract fun actionPerformed(e: AnActionEvent)

  open fun update(e: AnActionEvent) {}

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  // Binds the shortcuts' keystrokes in the component's focused input map to this action.
  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?) {
    component ?: return
    val actionKey = this
    component.actionMap.put(actionKey, object : AbstractAction() {
      override fun actionPerformed(event: ActionEvent) {
        val presentation = Presentation(templatePresentation.text)
        val actionEvent = AnActionEvent.createEvent(
          com.intellij.ide.DataManager.getInstance().getDataContext(component), presentation, "keyboard-shortcut",
          ActionUiKind.NONE, null)
        update(actionEvent)
        if (presentation.isEnabled) actionPerformed(actionEvent)
      }
    })
    shortcutSet.keyStrokes.forEach { component.getInputMap(JComponent.WHEN_FOCUSED).put(it, actionKey) }
  }
}
