package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSpec
import java.net.InetAddress

/**
 * Holds the state of the unattended host: whether the IDE runs in unattended mode, and where it listens.
 */
class UnattendedHostManager {
  @Volatile
  var isUnattendedMode: Boolean = false
    private set

  @Volatile
  var targetHost: InetAddress? = null
    private set

  @Volatile
  var portSpec: PortSpec? = null
    private set

  fun setUnattendedMode(value: Boolean) {
    isUnattendedMode = value
  }

  fun initUnattendedMode(targetHost: InetAddress?, portSpec: PortSpec) {
    this.targetHost = targetHost
    this.portSpec = portSpec
  }

  val hostName: String
    get() = (targetHost ?: InetAddress.getLoopbackAddress()).hostName

  // The link a client connects with, once the host has been given its address
  fun remoteDevDirectLink(): String? {
    val port = (portSpec as? FixedPort)?.port ?: return null
    return "tcp://$hostName:$port"
  }

  companion object {
    @JvmStatic
    fun getInstance(): UnattendedHostManager = ApplicationManager.getApplication().getService(UnattendedHostManager::class.java)

    val shouldTrustAllProjects: Boolean
      get() = System.getProperty("unattended.trust.all.projects")?.toBoolean() ?: false

    // "true"/"false", or a number where 0 is false and any other is true; null for anything else
    fun toBooleanWithNumerics(value: String?): Boolean? =
      value?.trim()?.let { it.toBooleanStrictOrNull() ?: it.toIntOrNull()?.let { number -> number != 0 } }
  }
}
