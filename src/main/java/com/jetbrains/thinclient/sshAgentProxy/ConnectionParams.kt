package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.util.text.nullize

data class ConnectionParams(
  var forwardingType: ForwardingType = ForwardingType.LocalAgent,
  var filePath: String? = null,
  var autodetectedKeyPath: String? = null,
) {
  // the key path as typed in the dialog
  var keyPath: String
    get() = filePath.orEmpty()
    set(value) {
      filePath = value
    }

  // the typed key path, or else the detected one
  val resolvedKeyPath: String?
    get() = filePath.nullize(true) ?: autodetectedKeyPath
}
