// Stand-in for the IDE platform's active component: a component placed into a popup's caption.
package com.intellij.ui

import javax.swing.JComponent

interface ActiveComponent {
  fun setActive(active: Boolean)

  fun getComponent(): JComponent

  abstract class Adapter : ActiveComponent {
    override fun setActive(active: Boolean) {}
  }
}
