package com.jetbrains.codeWithMe.model

// The measured advances of one font variant.
class FontMetrics(val key: FontMetricsKey, val advances: CharacterAdvances)
