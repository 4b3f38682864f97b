package com.jetbrains.rd.platform.codeWithMe.comms

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionState

/**
 * A frontend connection to its host; it carries the connection state.
 */
class Connection {
  private val state = ConnectionState()

  fun state(): ConnectionState = state
}
