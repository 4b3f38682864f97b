// Stand-in for the IDE platform's action that shows itself as its own component in a toolbar.
package com.intellij.openapi.actionSystem

import javax.swing.JComponent

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent
}
