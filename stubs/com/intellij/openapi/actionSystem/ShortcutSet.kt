// Stand-in for the IDE platform's shortcut set: the keystrokes that trigger an action.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

open class ShortcutSet(vararg keyStrokes: KeyStroke) {
  val keyStrokes: List<KeyStroke> = keyStrokes.toList()
}
