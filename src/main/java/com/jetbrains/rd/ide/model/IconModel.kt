package com.jetbrains.rd.ide.model

// An icon sent as image bytes (PNG, GIF or JPEG).
class IconModel(val image: ByteArray)
