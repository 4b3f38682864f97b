/*
 * The state of a text check and the message to show, which may be null.
 */
package com.jetbrains.ide.model.uiautomation

data class BeValidationResult(val state: ValidationStates, val message: String?)
