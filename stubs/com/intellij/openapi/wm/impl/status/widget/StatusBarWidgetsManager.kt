// Stand-in for the IDE platform's per-project manager of status-bar widgets: it adds, replaces or removes a
// factory's widget by whether the factory is available for the project.
package com.intellij.openapi.wm.impl.status.widget

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.WindowManager

class StatusBarWidgetsManager(private val project: Project) {
  private val factories = HashMap<Class<*>, StatusBarWidgetFactory>()

  fun updateWidget(factoryExtension: Class<out StatusBarWidgetFactory>) {
    val factory = factories.getOrPut(factoryExtension) { factoryExtension.getDeclaredConstructor().newInstance() }
    val statusBar = WindowManager.getInstance().getStatusBar(project) ?: return
    if (factory.isAvailable(project)) {
      statusBar.addWidget(factory.createWidget(project))
    }
    else {
      statusBar.removeWidget(factory.getId())
    }
  }
}
