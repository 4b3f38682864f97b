// Stand-in for the IDE platform's tracing span: runs the action and logs how long it took.
package com.intellij.platform.diagnostic.telemetry.impl

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> span(name: String, action: suspend CoroutineScope.() -> T): T {
  val start = System.nanoTime()
  try {
    return coroutineScope(action)
  }
  finally {
    Logger.getInstance(CoroutineScope::class.java).debug("span $name took ${(System.nanoTime() - start) / 1_000_000} ms")
  }
}
