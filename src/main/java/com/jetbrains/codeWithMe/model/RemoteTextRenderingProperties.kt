package com.jetbrains.codeWithMe.model

// How the frontend renders text in the UI and in editors, with the metrics of the fonts it uses.
class RemoteTextRenderingProperties(
  val uiAntiAliasing: TextAntialiasing,
  val uiFractionalMetrics: Boolean,
  val editorAntiAliasing: TextAntialiasing,
  val editorFractionalMetrics: Boolean,
  val fontMetrics: List<FontMetrics>,
)
