// Stand-in for the IDE platform's status-bar widget: an id and the component shown.
package com.intellij.openapi.wm

import javax.swing.JComponent

interface StatusBarWidget {
  fun ID(): String

  fun getComponent(): JComponent
}
