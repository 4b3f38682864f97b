package com.jetbrains.ide.model.uiautomation

import java.awt.Color

// A text with its font style (plain, bold, italic bits) and colour
data class RichText(val text: String, val style: Int, val foreground: Color?)
