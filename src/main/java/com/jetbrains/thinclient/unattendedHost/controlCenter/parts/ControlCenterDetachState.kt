package com.jetbrains.thinclient.unattendedHost.controlCenter.parts

// Whether the open control-center popup has been detached from its owner window by its caption toolbar
@Volatile
private var detached: Boolean = false

fun isDetached(): Boolean = detached

internal fun setDetached(value: Boolean) {
  detached = value
}
