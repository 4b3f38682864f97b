/*
 * Helpers that reach the open frontend session and its protocol from the application, a client
 * session or a project.
 */
package com.jetbrains.rdclient.client

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol

/**
 * Null when no frontend session is open.
 */
fun Application.getFrontendSessionOrNull(): FrontendAppSession? = service<FrontendSessions>().appSession

/**
 * Throws ClassCastException for any session that is not a FrontendAppSession.
 */
fun ClientAppSession.getProtocol(): IProtocol = (this as FrontendAppSession).protocol

val Project.frontendProjectSession: FrontendProjectSession
  get() = service()

val FrontendProjectSession.protocolModel: IProtocol
  get() = appSession.protocol
