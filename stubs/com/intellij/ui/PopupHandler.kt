// Stand-in for the IDE platform's popup handler: a Swing popup menu of a registered action group.
package com.intellij.ui

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

object PopupHandler {
  @JvmStatic
  fun installPopupMenu(component: JComponent, groupId: String, place: String) {
    component.addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) = showIfTrigger(e)
      override fun mouseReleased(e: MouseEvent) = showIfTrigger(e)

      private fun showIfTrigger(e: MouseEvent) {
        if (!e.isPopupTrigger) return
        val group = ActionManager.getInstance().getAction(groupId) as? ActionGroup ?: return
        val context = DataManager.getInstance().getDataContext(component)
        val menu = JPopupMenu()
        for (action in group.getChildren(null)) {
          val presentation = Presentation(action.templatePresentation.text)
          val event = AnActionEvent.createEvent(context, presentation, place, ActionUiKind.NONE, e)
          action.update(event)
          // Actions still get an item when update hid them, unlike the IDE platform's menus, which
          // leave invisible actions out.
          menu.add(JMenuItem(presentation.text, presentation.icon).apply {
            isEnabled = presentation.isEnabled
            addActionListener { action.actionPerformed(event) }
          })
        }
        menu.show(component, e.x, e.y)
      }
    })
  }
}
