// Stand-in for the IDE platform's path manager: folders under the user's home, overridable by system properties.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  private fun path(property: String, folder: String): Path =
    Path.of(System.getProperty(property) ?: Path.of(System.getProperty("user.home"), ".remote-dev", folder).toString())

  @JvmStatic
  fun getConfigDir(): Path = path("idea.config.path", "config")

  @JvmStatic
  fun getLogDir(): Path = path("idea.log.path", "log")
}
