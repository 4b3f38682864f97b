// Stand-in for the IDE platform's project manager: the default project and the list of open projects.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager

class ProjectManager {
  val defaultProject: Project = Project("Default", null)
  val openProjects: Array<Project> get() = open.toTypedArray()

  private val open = mutableListOf<Project>()

  fun openProject(project: Project) {
    open += project
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)
  }
}
