/*
 * Keeps one port list per client session in a weak map, made on first request under a lock, so an
 * entry can drop out once its session is no longer referenced elsewhere.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

// Holds the ports forwarded for one client session
class PerClientPortForwardingManager {
  /**
   * Copy-on-write, so iteration sees a snapshot while ports are added or removed.
   */
  val ports: MutableList<ForwardedPort> = CopyOnWriteArrayList()

  companion object {
    private val instances = WeakHashMap<ClientAppSession, PerClientPortForwardingManager>()

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      synchronized(instances) { instances.getOrPut(session) { PerClientPortForwardingManager() } }
  }
}
