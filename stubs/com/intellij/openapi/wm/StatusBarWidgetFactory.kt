// Stand-in for the IDE platform's status-bar widget factory.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface StatusBarWidgetFactory {
  fun getId(): String

  fun isAvailable(project: Project): Boolean

  fun createWidget(project: Project): StatusBarWidget
}
