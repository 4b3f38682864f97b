package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

// The forwarding status of a port row and the icon that shows it
class PortForwardingStatusProperty {
  val status: Property<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: Property<Icon?> = Property(null)
}
