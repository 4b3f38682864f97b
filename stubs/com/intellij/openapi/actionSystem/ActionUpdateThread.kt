// Stand-in for the IDE platform's choice of thread for action updates.
package com.intellij.openapi.actionSystem

enum class ActionUpdateThread { BGT, EDT }
