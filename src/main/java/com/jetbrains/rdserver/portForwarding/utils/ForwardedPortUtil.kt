package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortUtil {
  // a port forwarded by the IDE itself rather than by the user
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = !port.isUserPort
}
