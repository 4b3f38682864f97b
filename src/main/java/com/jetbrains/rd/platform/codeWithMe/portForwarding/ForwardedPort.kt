package com.jetbrains.rd.platform.codeWithMe.portForwarding

// A port forwarded for a client: the port it leads to and how it is forwarded
class ForwardedPort(
  val targetPortNumber: Int,
  val configuration: PortConfiguration,
  val isUserPort: Boolean = true
) {
  val presentation: PortPresentation = PortPresentation()
}
