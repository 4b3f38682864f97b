// Stand-in for the IDE platform's screen-reader switch.
package com.intellij.util.ui.accessibility

object ScreenReader {
  @JvmStatic fun isActive(): Boolean = System.getProperty("ide.support.screenreaders.enabled")?.toBoolean() ?: false
}
