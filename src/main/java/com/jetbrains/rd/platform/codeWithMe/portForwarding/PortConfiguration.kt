package com.jetbrains.rd.platform.codeWithMe.portForwarding

// How a port is forwarded between the host (backend) and a client (frontend)
sealed class PortConfiguration {
  fun isExposedPort(): Boolean = this is UrlExposure

  // a host port served on the client, on the given client port or on any free one
  class Direct(val clientPortNumber: Int? = null) : PortConfiguration()

  // a client port served on the host, on the given host port or on any free one
  class Reverse(val backendPortNumber: Int? = null) : PortConfiguration()

  // a host port reachable at a URL
  class UrlExposure(val exposedUrl: String) : PortConfiguration()
}
