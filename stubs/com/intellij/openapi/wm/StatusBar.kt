// Stand-in for the IDE platform's status bar: a row of widget components, found by widget id.
package com.intellij.openapi.wm

import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class StatusBar : JPanel(FlowLayout(FlowLayout.RIGHT, 8, 2)) {
  private val widgets = LinkedHashMap<String, StatusBarWidget>()

  init {
    border = BorderFactory.createMatteBorder(1, 0, 0, 0, java.awt.Color.LIGHT_GRAY)
  }

  fun getWidget(id: String): StatusBarWidget? = widgets[id]

  // Adds the widget, or puts it in the place of the widget with the same id.
  fun addWidget(widget: StatusBarWidget) {
    val index = widgets[widget.ID()]?.let { old -> components.indexOf(old.getComponent()).also { remove(it) } } ?: -1
    widgets[widget.ID()] = widget
    add(widget.getComponent(), index)
    revalidate()
    repaint()
  }

  fun removeWidget(id: String) {
    widgets.remove(id)?.let { remove(it.getComponent()) }
    revalidate()
    repaint()
  }
}
