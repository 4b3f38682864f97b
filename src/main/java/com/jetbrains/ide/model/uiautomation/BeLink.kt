package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Signal

// A link that opens its URL, or is reported through clicked
class BeLink(val text: String, val url: String? = null) : BeControl() {
  val clicked: Signal<Unit> = Signal()
}
