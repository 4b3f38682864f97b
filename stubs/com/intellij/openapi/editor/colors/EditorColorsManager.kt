// Stand-in for the IDE platform's editor color scheme manager: holds the global scheme.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

class EditorColorsManager {
  val globalScheme: EditorColorsScheme = EditorColorsScheme()

  companion object {
    @JvmField
    val TOPIC: Topic<EditorColorsListener> = Topic(EditorColorsListener::class.java)

    @JvmStatic
    fun getInstance(): EditorColorsManager = ApplicationManager.getApplication().getService(EditorColorsManager::class.java)
  }
}
