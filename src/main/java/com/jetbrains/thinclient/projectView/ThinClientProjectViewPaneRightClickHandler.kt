package com.jetbrains.thinclient.projectView

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.SwingUtilities

// A right click on a row that is not selected selects it, so that the popup menu acts on it.
class ThinClientProjectViewPaneRightClickHandler(private val tree: JTree?) : MouseAdapter() {
  fun installOn(component: JComponent?) {
    component?.addMouseListener(this)
  }

  override fun mousePressed(e: MouseEvent) {
    if (!SwingUtilities.isRightMouseButton(e)) return
    val tree = tree ?: return
    val path = tree.getClosestPathForLocation(e.x, e.y) ?: return
    if (!tree.isPathSelected(path)) tree.selectionPath = path
  }
}
