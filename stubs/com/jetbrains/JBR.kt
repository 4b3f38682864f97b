// Stand-in for the runtime's extension API: only the services this project calls, over plain AWT.
package com.jetbrains

object JBR {
  private val fontMetricsAccessor = FontMetricsAccessor()

  @JvmStatic
  fun getFontMetricsAccessor(): FontMetricsAccessor = fontMetricsAccessor
}
