package com.jetbrains.thinclient.unattendedHost.controlCenter

import java.awt.Color

/**
 * State of the unattended host, as the host label shows it.
 */
enum class UnattendedHostStatus(val text: String, val color: Color) {
  OFF("Off", Color.GRAY),
  STARTING("Starting", Color(0xC77D00)),
  READY("Ready", Color(0x3A8F3A)),
}

data class StatusLabelUpdate(val status: UnattendedHostStatus, val customText: String?)
