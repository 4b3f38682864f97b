/*
 * Row data for a direct forward: the host port is the port to forward and the client port is the
 * preferred listening port, both read from text properties.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

// A host port served on the client: the target is the host port, the counterpart the client port
internal class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) :
  ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortPrefix: String get() = SplitBackendBundle.message("port.forwarding.host.port")
  /**
   * The host port lives in the remote text property and the client port in the local one.
   */
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val counterpartPortPrefix: String get() = SplitBackendBundle.message("port.forwarding.client.port")
  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value
  /**
   * Both numbers come from the text fields through getValidPortNumberOrNull, so they follow
   * whatever the fields currently hold.
   */
  override val portToForwardOrNull: Int? get() = getValidPortNumberOrNull(targetPortValueProperty.value)
  override val preferedServerSocketPortNumberOrNull: Int? get() = getValidPortNumberOrNull(counterpartPortValueProperty.value)

  override fun onReset(forwardedPort: ForwardedPort) {
    // Only a Direct configuration with a client port fills the counterpart: clientPortNumber 8080
    // sets the text "8080", and any other kind leaves the text as it was.
    val clientPort = (forwardedPort.configuration as? PortConfiguration.Direct)?.clientPortNumber ?: return
    counterpartPortValueProperty.set(clientPort.toString())
  }

  /**
   * The host port is edited in the remote text box and the client port is shown in the local grid;
   * the reverse row swaps these.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
}
