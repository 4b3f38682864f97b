package com.jetbrains.rd.platform.codeWithMe.fingerprint

import kotlinx.serialization.Serializable

/**
 * The fingerprint of one session, as saved beside its logs.
 */
@Serializable
data class Fingerprint(val fingerprint: String)
