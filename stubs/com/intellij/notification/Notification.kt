// Stand-in for the IDE platform's notification: only the members this project calls; it is written to the log.
package com.intellij.notification

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) {
    val logger = Logger.getInstance(Notification::class.java)
    val text = "[$groupId] $title: $content"
    if (type == NotificationType.WARNING) logger.warn(text) else logger.info(text)
  }
}
