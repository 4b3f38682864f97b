package com.jetbrains.rd.platform.codeWithMe.comms.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the current [ConnectionStateKind] of a connection and lets callers follow its changes.
 */
class ConnectionState {
  private val kind = MutableStateFlow<ConnectionStateKind>(ConnectionStateKind.Initial)

  fun flow(): StateFlow<ConnectionStateKind> = kind.asStateFlow()

  fun set(newKind: ConnectionStateKind) {
    kind.value = newKind
  }
}
