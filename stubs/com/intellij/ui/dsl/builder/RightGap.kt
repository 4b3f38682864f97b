// Stand-in for the IDE platform's Kotlin UI DSL (gap after a cell): only the members this project calls.
package com.intellij.ui.dsl.builder

enum class RightGap {
  SMALL,
}
