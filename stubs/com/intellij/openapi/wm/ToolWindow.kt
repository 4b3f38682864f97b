// Stand-in for the IDE platform's tool window: only the members this project calls.
package com.intellij.openapi.wm

interface ToolWindow {
  val type: ToolWindowType

  fun hide()
}
