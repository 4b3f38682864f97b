// Stand-in for the IDE platform's data keys: only the ones this project uses.
package com.intellij.openapi.actionSystem

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.PasteProvider
import com.intellij.openapi.wm.ToolWindow

/**
 * Unlike the platform's, which extends PlatformCoreDataKeys, this object inherits none of its
 * keys.
 */
object PlatformDataKeys {
  @JvmField val TOOL_WINDOW: DataKey<ToolWindow> = DataKey.create("TOOL_WINDOW")
  @JvmField val DELETE_ELEMENT_PROVIDER: DataKey<DeleteProvider> = DataKey.create("deleteElementProvider")
  @JvmField val COPY_PROVIDER: DataKey<CopyProvider> = DataKey.create("copyProvider")
  @JvmField val CUT_PROVIDER: DataKey<CutProvider> = DataKey.create("cutProvider")
  @JvmField val PASTE_PROVIDER: DataKey<PasteProvider> = DataKey.create("pasteProvider")
}
