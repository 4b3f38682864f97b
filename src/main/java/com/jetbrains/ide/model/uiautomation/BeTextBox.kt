/*
 * An editable text control holding its text and latest validation result; it starts empty and
 * passing.
 */
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

class BeTextBox : BeControl() {
  val text: Property<String> = Property("")
  val validationResult: Property<BeValidationResult> = Property(BeValidationResult(ValidationStates.validationPassed, null))
}
