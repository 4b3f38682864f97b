package com.jetbrains.rdserver.ports

/**
 * The port the unattended host listens on.
 */
sealed interface PortSpec

data class FixedPort(val port: Int) : PortSpec

object PortConstants {
  @JvmField
  val DEFAULT_PORT: PortSpec = FixedPort(7777)
}
