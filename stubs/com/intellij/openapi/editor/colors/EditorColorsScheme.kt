// Stand-in for the IDE platform's editor color scheme: only its font preferences.
package com.intellij.openapi.editor.colors

class EditorColorsScheme {
  val fontPreferences: FontPreferences = FontPreferences()
}
