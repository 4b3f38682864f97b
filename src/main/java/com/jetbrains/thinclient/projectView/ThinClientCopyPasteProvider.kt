package com.jetbrains.thinclient.projectView

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.PasteProvider
import java.util.concurrent.ConcurrentHashMap

// Copy, cut, paste and delete in project view panes.
object ThinClientCopyPasteProvider : CopyProvider, CutProvider, PasteProvider, DeleteProvider {
  // the ids of the nodes that are cut and not pasted yet
  val cutMarker: MutableSet<Int> = ConcurrentHashMap.newKeySet()
}
