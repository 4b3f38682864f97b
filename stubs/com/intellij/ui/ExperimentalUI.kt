// Stand-in for the IDE platform's "new UI" query.
package com.intellij.ui

object ExperimentalUI {
  @JvmStatic fun isNewUI(): Boolean = NewUiValue.isEnabled()
}
