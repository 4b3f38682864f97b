package com.jetbrains.rdclient.client

import com.intellij.openapi.project.Project
import com.intellij.util.application

// Project service: the part of the open frontend session that belongs to one project.
class FrontendProjectSession(val project: Project) {
  val appSession: FrontendAppSession
    get() = application.getFrontendSessionOrNull() ?: error("No frontend session is open for project ${project.name}")
}
