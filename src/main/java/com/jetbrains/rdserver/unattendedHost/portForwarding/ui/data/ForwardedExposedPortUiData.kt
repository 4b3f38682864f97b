/*
 * Row data for a URL exposure: the host port is edited as the target, while the counterpart field
 * holds the exposed URL rather than a port number.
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

// A host port reachable at a URL: the target is the host port, the counterpart the URL
internal class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) :
  ForwardedPortUiData(lifetime, forwardedPort) {
  override val name: String get() = nameProperty.value
  override val targetPortPrefix: String get() = SplitBackendBundle.message("port.forwarding.host.port")
  /**
   * The fields map as in a direct row: the host port is in the remote property and the URL in the
   * local one.
   */
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty
  override val counterpartPortPrefix: String get() = SplitBackendBundle.message("port.forwarding.url")
  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value
  /**
   * The port to forward is read from the host port text in the remote field.
   */
  override val portToForwardOrNull: Int? get() = getValidPortNumberOrNull(targetPortValueProperty.value)

  // an exposed port is reached by its URL, not by a listening port
  override val preferedServerSocketPortNumberOrNull: Int? get() = null

  override fun onReset(forwardedPort: ForwardedPort) {
    // Only an UrlExposure configuration sets the field, copying exposedUrl as it is; any other
    // kind, or a null URL, leaves the text unchanged.
    val url = (forwardedPort.configuration as? PortConfiguration.UrlExposure)?.exposedUrl ?: return
    counterpartPortValueProperty.set(url)
  }

  /**
   * The controls match the direct row: the remote text box for the host port and the local grid
   * for the URL.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
}
