package com.jetbrains.rd.ide.model

// Where the dragged items go relative to the drop target: into it, or before or after it among its siblings.
enum class RdDndOrderType { None, Before, After }
