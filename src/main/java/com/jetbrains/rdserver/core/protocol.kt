package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import java.util.WeakHashMap

private val protocols = WeakHashMap<ClientAppSession, IProtocol>()

// the protocol of the client session, made when first asked for
val ClientAppSession.protocol: IProtocol
  get() = synchronized(protocols) { protocols.getOrPut(this) { Protocol() } }
