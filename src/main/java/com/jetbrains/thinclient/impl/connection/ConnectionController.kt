package com.jetbrains.thinclient.impl.connection

import com.jetbrains.rd.platform.codeWithMe.comms.Connection
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import java.net.URI

/**
 * Drives the frontend connection: remembers the link it was launched with and moves the connection through its states.
 */
class ConnectionController {
  private val connection = Connection()

  @Volatile
  var launchUri: URI? = null
    private set

  fun connection(): Connection = connection

  fun setLaunchUri(uri: URI) {
    launchUri = uri
  }

  fun updateState(kind: ConnectionStateKind) {
    connection.state().set(kind)
  }
}
