package com.jetbrains.thinclient.sshAgentProxy

import com.jcraft.jsch.agentproxy.AgentProxyException
import com.jcraft.jsch.agentproxy.Buffer
import com.jcraft.jsch.agentproxy.Connector
import java.io.File
import javax.swing.JOptionPane
import javax.swing.JPasswordField

// An agent of its own that offers only the keys added here; askPass would unlock them, the directory holds its binaries.
// This build starts no agent process, so the connector holds the keys and refuses queries.
class IsolatedSshAgentConnector private constructor(
  private val askPass: (keyPath: String) -> CharArray?,
  private val agentDirectory: () -> File,
) : Connector {
  private val keys = ArrayList<File>()

  fun clearKeys() = keys.clear()

  fun addSshKey(key: File) {
    if (!key.isFile) throw AgentProxyException("No SSH key at $key")
    keys.add(key)
  }

  override fun getName(): String = "isolated ssh-agent"

  override fun isAvailable(): Boolean = false

  override fun query(buffer: Buffer) {
    throw AgentProxyException("No isolated ssh-agent is started from ${agentDirectory()} for ${keys.joinToString()}")
  }

  companion object {
    fun createConnector(askPass: (keyPath: String) -> CharArray?, agentDirectory: () -> File): IsolatedSshAgentConnector =
      IsolatedSshAgentConnector(askPass, agentDirectory)

    // asks the user for the passphrase of a key
    fun createIdeaAskPassSupport(): (keyPath: String) -> CharArray? = { keyPath ->
      val field = JPasswordField()
      val answer = JOptionPane.showConfirmDialog(null, arrayOf(keyPath, field), "SSH", JOptionPane.OK_CANCEL_OPTION)
      if (answer == JOptionPane.OK_OPTION) field.password else null
    }
  }
}
