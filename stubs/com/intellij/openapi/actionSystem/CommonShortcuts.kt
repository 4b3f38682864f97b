// Stand-in for the IDE platform's common shortcut sets: only the ones this project uses.
package com.intellij.openapi.actionSystem

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object CommonShortcuts {
  @JvmField val ESCAPE: ShortcutSet = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
  @JvmField val ENTER: ShortcutSet = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
}
