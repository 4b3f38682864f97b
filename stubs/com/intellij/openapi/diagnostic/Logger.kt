// Stand-in for the IDE platform's logger: only the members this project calls, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINER)

  fun trace(message: String) = delegate.log(Level.FINER, message)
  fun debug(message: String, t: Throwable? = null) = delegate.log(Level.FINE, message, t)
  fun info(message: String) = delegate.log(Level.INFO, message)
  fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)
  fun error(message: String, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)

  companion object {
    // Category is the bare class name here; the IDE platform's logger prefixes it with "#".
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
