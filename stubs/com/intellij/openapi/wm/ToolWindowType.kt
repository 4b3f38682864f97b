// Stand-in for the IDE platform's tool window types: only the ones this project uses.
package com.intellij.openapi.wm

enum class ToolWindowType { DOCKED, SLIDING }
