// Stand-in for the IDE platform's window manager: a project's frame, with its status bar at the bottom.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JFrame

class WindowManager private constructor() {
  private val frames = HashMap<Project, JFrame>()
  private val statusBars = HashMap<Project, StatusBar>()

  fun allocateFrame(project: Project): JFrame = frames.getOrPut(project) {
    JFrame(project.name).apply {
      val statusBar = StatusBar()
      statusBars[project] = statusBar
      contentPane.add(statusBar, BorderLayout.SOUTH)
    }
  }

  fun getStatusBar(project: Project): StatusBar? = statusBars[project]

  companion object {
    private val instance = WindowManager()

    @JvmStatic fun getInstance(): WindowManager = instance
  }
}
