// Stand-in for the IDE platform's application starter contract.
package com.intellij.openapi.application

import com.intellij.ide.CliResult

interface ApplicationStarter {
  val requiredModality: Int get() = NOT_IN_EDT
  val isHeadless: Boolean get() = true

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    throw UnsupportedOperationException("${javaClass.name} does not process external command lines")

  companion object {
    const val ANY_MODALITY: Int = 2
    const val NOT_IN_EDT: Int = 3
  }
}
