package com.jetbrains.thinclient.starter

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the value of one `<name>=<value>` argument off the frontend's start command line.
 * The scope is given when the consumer may work on after the start; it is null otherwise.
 */
interface ThinClientStarterArgConsumer {
  fun getArgName(): String

  fun consume(value: String, cs: CoroutineScope?)

  companion object {
    val EP: ExtensionPointName<ThinClientStarterArgConsumer> =
      ExtensionPointName("com.jetbrains.thinclient.starterArgConsumer")
  }
}
