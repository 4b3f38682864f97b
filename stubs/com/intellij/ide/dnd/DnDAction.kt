// Stand-in for the IDE platform's drag-and-drop actions.
package com.intellij.ide.dnd

enum class DnDAction { COPY, MOVE }
