// Stand-in for the IDE platform's validation result: only the members this project calls.
package com.intellij.openapi.ui

class ValidationInfo(val message: String)
