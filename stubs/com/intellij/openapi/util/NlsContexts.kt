// Stand-in for the IDE platform's localisation-context annotations: only the members this project calls.
package com.intellij.openapi.util

object NlsContexts {
  annotation class NotificationContent
}
