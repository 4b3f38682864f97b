package com.jetbrains.thinclient.impl

import com.intellij.openapi.diagnostic.logger

/**
 * Follows a frontend launch: the link it was given and how long it took until the connection flow started.
 */
object LaunchTracker {
  private val logger = logger<LaunchTracker>()

  @Volatile
  private var launchUri: String? = null

  @Volatile
  private var launchedAt: Long = 0

  fun rememberLaunchUri(uri: String) {
    launchUri = uri
    launchedAt = System.currentTimeMillis()
  }

  fun onConnectionFlowStarting() {
    logger.info("Connection flow starting ${System.currentTimeMillis() - launchedAt} ms after launch of $launchUri")
  }
}
