package com.jetbrains.codeWithMe.model

// Which text a set of font metrics measures.
enum class FontType {
  UI,
  Editor,
  Monospaced
}
