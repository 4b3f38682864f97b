package com.jetbrains.rd.ide.model

// Asks for quick documentation of the element at the offset in the editor.
data class SessionRequest(val editorId: TextControlId, val offset: Int)
