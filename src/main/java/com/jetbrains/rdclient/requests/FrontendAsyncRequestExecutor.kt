package com.jetbrains.rdclient.requests

import com.jetbrains.rdclient.client.FrontendAppSession
import java.util.concurrent.ConcurrentHashMap

// Per frontend session: the number of the last request queued for the host, -1 before the first.
class FrontendAsyncRequestExecutor {
  @Volatile
  var lastQueuedRequest: Long = -1L

  companion object {
    private val executors = ConcurrentHashMap<FrontendAppSession, FrontendAsyncRequestExecutor>()

    fun getInstance(session: FrontendAppSession): FrontendAsyncRequestExecutor =
      executors.computeIfAbsent(session) { FrontendAsyncRequestExecutor() }
  }
}
