// Stand-in for the IDE platform's notification kinds: only the members this project calls.
package com.intellij.notification

enum class NotificationType {
  INFORMATION,
  WARNING,
}
