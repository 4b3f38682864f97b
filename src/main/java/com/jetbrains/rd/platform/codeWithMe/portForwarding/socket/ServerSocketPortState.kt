package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

// The state of the listening socket that serves a forwarded port
sealed class ServerSocketPortState {
  object NotAssigned : ServerSocketPortState()
  class Assigned(val port: Int) : ServerSocketPortState()
  class FailedToAssign(val reason: String) : ServerSocketPortState()
}
