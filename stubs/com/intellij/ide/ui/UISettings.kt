// Stand-in for the IDE platform's UI settings: only the values this project reads.
package com.intellij.ide.ui

import java.awt.RenderingHints

class UISettings {
  companion object {
    @JvmStatic
    val isIdeHelpTooltipEnabled: Boolean get() = System.getProperty("ide.helptooltip.enabled")?.toBoolean() ?: true

    @JvmStatic
    val editorFractionalMetricsHint: Any
      get() = if (System.getProperty("editor.fractional.metrics").toBoolean()) RenderingHints.VALUE_FRACTIONALMETRICS_ON
      else RenderingHints.VALUE_FRACTIONALMETRICS_OFF
  }
}
