/*
 * One shared locator, reached through instance, hands out a provider that reads the calling
 * thread's session from a ThreadLocal, so each thread sees only its own value, or null when none
 * is set.
 */
package com.jetbrains.rd.platform.codeWithMe.frontend

import com.intellij.openapi.client.ClientAppSession

// Finds the client session the current thread works for.
class FrontendServiceLocator private constructor() {
  private val provider = Provider()

  fun getProvider(): Provider = provider

  class Provider {
    private val current = ThreadLocal<ClientAppSession?>()

    fun getCurrent(): ClientAppSession? = current.get()
  }

  companion object {
    val instance: FrontendServiceLocator = FrontendServiceLocator()
  }
}
