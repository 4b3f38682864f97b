// Stand-in for the IDE platform's drop target for drags from outside the application.
package com.intellij.ide.dnd

import java.awt.datatransfer.Transferable

interface DnDNativeTarget : DnDTarget {
  // what a drag from outside the application carries
  class EventInfo(val transferable: Transferable)
}
