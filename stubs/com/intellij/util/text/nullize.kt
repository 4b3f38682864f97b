// Stand-in for the IDE platform's string helper: only the members this project calls.
package com.intellij.util.text

// null for an empty string (or, with nullizeSpaces, a blank one)
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || (if (nullizeSpaces) isBlank() else isEmpty())) null else this
