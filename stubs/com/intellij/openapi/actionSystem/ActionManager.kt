// Stand-in for the IDE platform's action manager: it holds the registered actions and makes toolbars of plain Swing buttons, and the custom
// component of an action that brings its own.
package com.intellij.openapi.actionSystem

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ex.ActionUtil
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

class ActionManager private constructor() {
  private val actions = HashMap<String, AnAction>()

  // Actions are registered by the host, from the plug-ins' descriptors.
  fun registerAction(actionId: String, action: AnAction) {
    // A second registration under the same id silently replaces the first here, whereas the
    // platform's manager reports the id as already taken and keeps the first.
    actions[actionId] = action
  }

  fun getAction(actionId: String): AnAction? = actions[actionId]

  /**
   * The horizontal flag is ignored and items always run left to right; the platform's toolbar
   * takes an action group rather than a list and honours the orientation.
   */
  fun createActionToolbar(place: String, actions: List<AnAction>, horizontal: Boolean): ActionToolbar =
    Toolbar(place, actions)

  private class Toolbar(private val place: String, actions: List<AnAction>) : JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)), ActionToolbar {
    private val presentations = actions.associateWith { Presentation(it.templatePresentation.text) }

    init {
      for ((action, presentation) in presentations) {
        add(if (action is CustomComponentAction) customComponent(action, presentation) else button(action, presentation))
      }
      updateActionsImmediately()
    }

    // A custom component is enabled as its action's presentation is.
    private fun customComponent(action: CustomComponentAction, presentation: Presentation) =
      action.createCustomComponent(presentation, place).also { component ->
        presentation.addPropertyChangeListener { if (it.propertyName == Presentation.PROP_ENABLED) component.isEnabled = presentation.isEnabled }
      }

    private fun button(action: AnAction, presentation: Presentation) = JButton(presentation.text, presentation.icon).apply {
      presentation.addPropertyChangeListener {
        text = presentation.text
        icon = presentation.icon
        toolTipText = presentation.description
        isEnabled = presentation.isEnabled
      }
      addActionListener {
        val e = AnActionEvent.createEvent(DataManager.getInstance().getDataContext(this), presentation, place, ActionUiKind.TOOLBAR, null)
        if (ActionUtil.lastUpdateAndCheckDumb(action, e, true)) ActionUtil.performDumbAwareWithCallbacks(action, e) { action.actionPerformed(e) }
        updateActionsImmediately()
      }
    }

    override val component: JComponent get() = this

    // Runs only when the toolbar is built and after each button press, not on a timer as the
    // platform's toolbar does, so changes made elsewhere show up only then.
    override fun updateActionsImmediately() {
      for ((action, presentation) in presentations) {
        action.update(AnActionEvent.createEvent(DataManager.getInstance().getDataContext(this), presentation, place, ActionUiKind.TOOLBAR, null))
      }
    }
  }

  companion object {
    private val instance = ActionManager()

    @JvmStatic fun getInstance(): ActionManager = instance
  }
}
