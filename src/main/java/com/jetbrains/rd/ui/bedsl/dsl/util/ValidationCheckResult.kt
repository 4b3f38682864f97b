/*
 * What a validation rule returns: the state and an optional message.
 */
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

class ValidationCheckResult(val message: String? = null, val states: ValidationStates)
