package com.jetbrains.thinclient.unattendedHost.controlCenter.ui

import com.jetbrains.thinclient.unattendedHost.controlCenter.UnattendedHostStatus
import javax.swing.BorderFactory
import javax.swing.JLabel

/**
 * Shows the host status, or the custom text where one is given.
 */
open class StatusLabel : JLabel() {
  init {
    border = BorderFactory.createEmptyBorder(0, 2, 0, 6)
  }

  fun updateStatus(status: UnattendedHostStatus, customText: String?) {
    text = customText ?: status.text
    foreground = status.color
  }
}
