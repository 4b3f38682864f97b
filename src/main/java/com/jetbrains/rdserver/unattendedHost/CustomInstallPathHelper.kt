package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

/**
 * Checks the install path given with the `idea.home.path` property, when one is given.
 */
internal object CustomInstallPathHelper {
  fun checkPath() {
    val customPath = System.getProperty("idea.home.path") ?: return
    check(Files.isDirectory(Path.of(customPath))) { "The install path $customPath is not a directory" }
  }
}
