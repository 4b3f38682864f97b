// Stand-in for the IDE platform's Kotlin UI DSL (gaps in pixels): the members this project and the stand-in builder use.
package com.intellij.ui.dsl.builder

interface SpacingConfiguration {
  val horizontalSmallGap: Int
  val horizontalDefaultGap: Int
  val verticalComponentGap: Int
  val verticalSmallGap: Int
}
