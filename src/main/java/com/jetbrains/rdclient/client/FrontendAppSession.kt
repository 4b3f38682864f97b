package com.jetbrains.rdclient.client

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol

// The application-level session of this client with its host, over the given protocol.
class FrontendAppSession(val protocol: IProtocol) : ClientAppSession, Disposable {
  @Volatile
  var isDisposed: Boolean = false
    private set

  override fun dispose() {
    isDisposed = true
  }
}
