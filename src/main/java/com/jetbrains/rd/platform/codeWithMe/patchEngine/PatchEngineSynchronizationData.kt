package com.jetbrains.rd.platform.codeWithMe.patchEngine

import kotlinx.serialization.Serializable

// Sent with a call so the host can tell which of the frontend's queued requests it has to apply first.
@Serializable
data class PatchEngineSynchronizationData(val lastQueuedRequest: Long)
