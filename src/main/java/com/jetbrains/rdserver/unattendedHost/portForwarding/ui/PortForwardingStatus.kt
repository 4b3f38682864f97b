/*
 * The states a forwarded-port row can show: forwarded, still waiting (with a passive step icon and
 * a message that names the port when one is known), or failed with a reason.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

sealed class PortForwardingStatus {
  object Success : PortForwardingStatus()

  object Pending : PortForwardingStatus() {
    val defaultIcon: Icon
      get() = AllIcons.Process.Step_passive

    /**
     * Without a port, the general pending message is used.
     */
    fun getMessage(forwardedPort: ForwardedPort?): String =
      if (forwardedPort == null) SplitBackendBundle.message("port.forwarding.status.pending")
      else SplitBackendBundle.message("port.forwarding.status.pending.port", forwardedPort.targetPortNumber.toString())
  }

  class Error(val reason: String) : PortForwardingStatus()
}
