// Stand-in for the IDE platform's Kotlin UI DSL (default gaps): plain pixel values.
package com.intellij.ui.dsl.builder

open class IntelliJSpacingConfiguration : SpacingConfiguration {
  override val horizontalSmallGap: Int = 6
  override val horizontalDefaultGap: Int = 16
  override val verticalComponentGap: Int = 6
  override val verticalSmallGap: Int = 8
}
