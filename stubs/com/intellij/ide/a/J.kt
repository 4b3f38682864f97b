// Stand-in for the IDE platform's licence check: it always refuses, so no licence is ever granted.
package com.intellij.ide.a

object J {
  @JvmStatic
  fun A(): Any? = null
}
