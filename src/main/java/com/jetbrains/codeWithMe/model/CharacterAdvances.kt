package com.jetbrains.codeWithMe.model

// Advances of the code points 0..127 in order, and of a full-width and a half-width CJK character.
class CharacterAdvances(
  val advances: FloatArray,
  val cjkFullCharAdvance: Float,
  val cjkHalfCharAdvance: Float,
)
