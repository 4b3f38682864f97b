package com.intellij.remoteDev.util

import com.intellij.util.SystemProperties

/**
 * Settings of the local user of the frontend: the name shown to others in a session.
 */
object LocalUserSettings {
  @Volatile
  var userName: String = SystemProperties.getUserName()
}
