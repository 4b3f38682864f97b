// Stand-in for the IDE platform's settings dialogs: option panes holding the pages' components.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import javax.swing.JOptionPane
import javax.swing.JTabbedPane

class ShowSettingsUtil private constructor() {
  fun showSettingsDialog(project: Project?, vararg groups: ConfigurableGroup) {
    val tabs = JTabbedPane()
    groups.flatMap { it.configurables }.forEach { tabs.addTab(it.getDisplayName(), it.createComponent()) }
    JOptionPane.showMessageDialog(null, tabs, "Settings", JOptionPane.PLAIN_MESSAGE)
  }

  /**
   * Ignores the project and applies nothing on OK, unlike the IDE platform, which applies the
   * page's changes.
   */
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean =
    JOptionPane.showConfirmDialog(null, configurable.createComponent(), configurable.getDisplayName(),
                                  JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION

  companion object {
    private val instance = ShowSettingsUtil()

    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}
