package com.jetbrains.rd.platform.codeWithMe.comms.state

/**
 * Where a frontend connection to its host stands.
 */
sealed class ConnectionStateKind {
  object Initial : ConnectionStateKind()

  object Connected : ConnectionStateKind()

  data class Terminated(val exitCode: Int, val message: String) : ConnectionStateKind()

  override fun toString(): String = javaClass.simpleName
}
