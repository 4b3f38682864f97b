// Stand-in for the IDE platform's SSH service: only the members this project calls.
package com.intellij.ssh

import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jcraft.jsch.agentproxy.Connector
import java.util.function.Supplier

class SshConnectionService {
  // Finds a connector to the user's running agent and its description. The socket and pageant
  // connectors are not on this classpath, so the stand-in finds none.
  val agentProxyConnectorFactory: Supplier<Pair<Connector, String>?> = Supplier { null }

  companion object {
    fun getInstance(): SshConnectionService = application.service()
  }
}
