// Stand-in for the IDE platform's popup contract.
package com.intellij.openapi.ui.popup

import java.awt.Component

interface JBPopup {
  val isVisible: Boolean

  fun showUnderneathOf(component: Component)

  fun cancel()
}
