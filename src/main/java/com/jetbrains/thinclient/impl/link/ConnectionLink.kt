package com.jetbrains.thinclient.impl.link

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.impl.ErrorResult
import com.jetbrains.thinclient.impl.connection.ConnectionRegistry
import com.jetbrains.thinclient.link.ConnectionFlowArguments

/**
 * A link to a host that this process opens.
 * This build carries no connection transport, so opening ends the connection with [ErrorResult.NO_CONNECTION_TRANSPORT].
 */
open class ConnectionLink(val arguments: ConnectionFlowArguments) {
  open suspend fun open() {
    ConnectionRegistry.controller.updateState(ConnectionStateKind.Terminated(
      ErrorResult.NO_CONNECTION_TRANSPORT.exitCode(),
      "No connection transport is available for ${arguments.uri}"
    ))
  }
}
