package com.jetbrains.rdclient.ui

object RichTextHtmlUtils {
  // The HTML of a rich text whose attributed parts the other side has already marked up; null when it shows nothing.
  fun highlightAttributedParts(html: String): String? = html.takeIf { it.isNotBlank() }
}
