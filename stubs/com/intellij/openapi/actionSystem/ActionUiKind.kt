// Stand-in for the IDE platform's kind of UI an action event comes from.
package com.intellij.openapi.actionSystem

enum class ActionUiKind { NONE, TOOLBAR }
