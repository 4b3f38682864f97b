package com.jetbrains.rd.ide.model

// A frame of a browser page.
data class RdCefFrame(val identifier: String, val url: String)
