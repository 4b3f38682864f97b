/*
 * Told when a client's application session is set up, with the lifetime of that client.
 */
package com.jetbrains.rdclient.connection

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime

interface ClientSessionListener {
  fun appSessionInitialized(clientLifetime: Lifetime, session: ClientAppSession)
}
