// Stand-in for the IDE platform's documentation target: an element whose documentation can be shown.
package com.intellij.platform.backend.documentation

import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation

interface DocumentationTarget {
  fun createPointer(): Pointer<out DocumentationTarget>

  fun computePresentation(): TargetPresentation

  fun computeDocumentation(): DocumentationResult?
}
