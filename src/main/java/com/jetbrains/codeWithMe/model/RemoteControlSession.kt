package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal

// A remote-control session: the frontend's text rendering properties and the font metrics it adds later.
class RemoteControlSession {
  val textRenderingProperties: OptProperty<RemoteTextRenderingProperties> = OptProperty()
  val additionalFontMetrics: Signal<List<FontMetrics>> = Signal()
}
