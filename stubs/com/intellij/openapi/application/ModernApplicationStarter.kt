// Stand-in for the IDE platform's coroutine-based application starter.
package com.intellij.openapi.application

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)

  final override fun main(args: List<String>) {
    throw UnsupportedOperationException("use start")
  }
}
