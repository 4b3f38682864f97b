package com.jetbrains.rd.ide.model

// Identifies an editor (a text control) on both sides.
data class TextControlId(val id: String)
