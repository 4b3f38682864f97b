/*
 * Outcome of validating a text box: it passed, or it found an error.
 */
package com.jetbrains.ide.model.uiautomation

@Suppress("EnumEntryName")
enum class ValidationStates {
  validationPassed,
  validationError
}
