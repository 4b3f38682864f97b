package com.jetbrains.rd.ide.model

// What a drop does with the dragged items.
enum class RdDndActionType { Copy, Move }
