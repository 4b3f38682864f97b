package com.jetbrains.thinclient.impl

import com.jetbrains.thinclient.impl.link.ConnectionLink
import com.jetbrains.thinclient.link.ConnectionFlowArguments

/**
 * Starts the connection of this frontend to the host named by the arguments.
 */
object ConnectionFlow {
  fun start(arguments: ConnectionFlowArguments): ConnectionLink = ConnectionLink(arguments)
}
