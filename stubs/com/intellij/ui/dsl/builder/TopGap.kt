// Stand-in for the IDE platform's Kotlin UI DSL (gap above a row): only the members this project calls.
package com.intellij.ui.dsl.builder

enum class TopGap {
  SMALL,
}
