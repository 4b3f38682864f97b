// Stand-in for the IDE platform's drop target: tells whether the event may drop here, and drops it.
package com.intellij.ide.dnd

interface DnDTarget {
  fun update(event: DnDEvent): Boolean

  fun drop(event: DnDEvent)
}
