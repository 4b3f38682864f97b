/*
 * Message-bus topic on which SshAgentForwardingSettings announces each change of
 * forwardingEnabled, with the new value.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.util.messages.Topic

interface SshAgentForwardingSettingsListener {
  fun forwardingSettingsChanged(value: Boolean)

  companion object {
    @JvmField
    val TOPIC: Topic<SshAgentForwardingSettingsListener> = Topic(SshAgentForwardingSettingsListener::class.java)
  }
}
