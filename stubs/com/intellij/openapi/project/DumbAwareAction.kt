// Stand-in for the IDE platform's action that may run while indexes are built (the stand-in has no indexing).
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction

abstract class DumbAwareAction(text: String? = null) : AnAction(text)
