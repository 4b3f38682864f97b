/*
 * Tells port configuration kinds apart: reverse forwarding from client to host, and URL exposure.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean =
  configuration is PortConfiguration.Reverse

fun isExposedPort(configuration: PortConfiguration): Boolean = configuration.isExposedPort()
