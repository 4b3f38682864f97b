package com.jetbrains.codeWithMe.model

// Text antialiasing modes as the remote side knows them, one per AWT text antialiasing hint.
enum class TextAntialiasing {
  Default,
  Off,
  On,
  Gasp,
  LcdHrgb,
  LcdHbgr,
  LcdVrgb,
  LcdVbgr
}
