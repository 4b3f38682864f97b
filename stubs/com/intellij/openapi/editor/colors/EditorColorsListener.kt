// Stand-in for the IDE platform's editor color scheme listener.
package com.intellij.openapi.editor.colors

fun interface EditorColorsListener {
  fun globalSchemeChange(scheme: EditorColorsScheme?)
}
