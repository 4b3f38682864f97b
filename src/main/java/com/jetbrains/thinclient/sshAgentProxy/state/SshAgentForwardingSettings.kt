/*
 * Application service that holds the forwarding switch, the last dialog state and the parameters
 * allowed for the session; a change of the switch is published on the listener topic.
 */
package com.jetbrains.thinclient.sshAgentProxy.state

import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.thinclient.sshAgentProxy.ConnectionParams
import com.jetbrains.thinclient.sshAgentProxy.SshAgentForwardingSettingsListener

class SshAgentForwardingSettings {
  var forwardingEnabled: Boolean = false
    set(value) {
      // Assigning the value it already has publishes nothing, so listeners hear only real changes.
      if (field == value) return
      field = value
      application.messageBus.syncPublisher(SshAgentForwardingSettingsListener.TOPIC).forwardingSettingsChanged(value)
    }

  var lastDialogAuthState: AuthDialogState? = null

  // parameters the user allowed for the whole session
  var currentSessionParams: ConnectionParams? = null

  val connectionParams: ConnectionParams?
    get() = currentSessionParams

  companion object {
    fun getInstance(): SshAgentForwardingSettings = application.service()
  }
}
