package com.jetbrains.thinclient.diagnostics

import com.intellij.ide.logsUploader.LogProvider
import com.intellij.openapi.diagnostic.logger

// The log provider names the host's entry type by its simple name.
typealias LogsEntry = LogProvider.LogsEntry

internal val LOG = logger<ThinClientLogProvider>()

// Takes a string of the log provider as it stands; it decodes nothing.
internal fun H(value: String): String = value
