package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.fingerprint.HostFingerprints
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Diagnostics of a project's frontend session: holds the session fingerprints the host reports.
 */
class ThinClientDiagnosticsService {
  val hostFingerprints: MutableStateFlow<HostFingerprints?> = MutableStateFlow(null)

  // Waits until the host has reported its fingerprints.
  suspend fun getFingerprints(): HostFingerprints = hostFingerprints.filterNotNull().first()

  companion object {
    fun getInstance(project: Project): ThinClientDiagnosticsService = project.service()
  }
}
