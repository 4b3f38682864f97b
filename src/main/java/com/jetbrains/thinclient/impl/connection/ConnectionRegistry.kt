package com.jetbrains.thinclient.impl.connection

/**
 * Holds the connection controller of this frontend process.
 */
object ConnectionRegistry {
  val controller: ConnectionController = ConnectionController()
}
