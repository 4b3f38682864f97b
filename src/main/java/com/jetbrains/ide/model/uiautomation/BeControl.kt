package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

// A control of a UI described on the host and shown by the client
open class BeControl {
  val enabled: Property<Boolean> = Property(true)
  var margin: BeMargin? = null
}
