/*
 * Finds the forwarded ports that already take a given host or client port number, using each
 * port's configuration kind to tell which number that side uses.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration

object ForwardedPortsFilter {
  // the ports that already use the given host port
  fun filterBackendForwardedPorts(ports: Collection<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { backendPortNumber(it) == port }

  // the ports that already use the given client port
  fun filterFrontendForwardedPorts(ports: Collection<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { frontendPortNumber(it) == port }

  /**
   * A reverse port's host side is its backendPortNumber; every other kind uses targetPortNumber.
   */
  private fun backendPortNumber(port: ForwardedPort): Int? =
    when (val configuration = port.configuration) {
      is PortConfiguration.Reverse -> configuration.backendPortNumber
      else -> port.targetPortNumber
    }

  /**
   * Direct ports take clientPortNumber on the client and reverse ones targetPortNumber; a URL
   * exposure yields null, which never equals the asked port.
   */
  private fun frontendPortNumber(port: ForwardedPort): Int? =
    when (val configuration = port.configuration) {
      is PortConfiguration.Direct -> configuration.clientPortNumber
      is PortConfiguration.Reverse -> port.targetPortNumber
      is PortConfiguration.UrlExposure -> null
    }
}
