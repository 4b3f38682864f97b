package com.jetbrains.codeWithMe.model

// Identifies one measured variant of a font: its text kind, style, size, monitor scale and rendering hints.
data class FontMetricsKey(
  val fontType: FontType,
  val style: Int,
  val fontSize: Float,
  val monitorScale: Float,
  val antiAliasing: TextAntialiasing,
  val fractionalMetrics: Boolean,
)
