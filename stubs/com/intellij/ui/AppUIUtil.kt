// Stand-in for the IDE platform's application UI helpers: only the members this project calls.
package com.intellij.ui

import java.awt.RenderingHints

object AppUIUtil {
  @JvmStatic
  fun getAdjustedFractionalMetricsValue(): Any =
    if (System.getProperty("ide.fractional.metrics").toBoolean()) RenderingHints.VALUE_FRACTIONALMETRICS_ON
    else RenderingHints.VALUE_FRACTIONALMETRICS_OFF
}
