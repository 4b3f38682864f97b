package com.jetbrains.rd.platform.codeWithMe.fingerprint

/**
 * The session fingerprints a host reports for itself.
 */
data class HostFingerprints(val fingerprints: List<String>)
