package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession

@Volatile
private var controller: ClientAppSession? = null

// the session of the client that controls this unattended host
var Application.controllerSession: ClientAppSession
  get() = controller ?: error("No client controls this host")
  set(value) {
    controller = value
  }
