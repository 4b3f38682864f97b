/*
 * Wraps a string in RichText, with style and foreground colour taken from the attributes.
 */
package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichText

fun String.toRichText(attributes: SimpleTextAttributes): RichText = RichText(this, attributes.style, attributes.fgColor)
