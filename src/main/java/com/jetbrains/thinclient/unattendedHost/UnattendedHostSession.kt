package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager

/**
 * The unattended-host session as the frontend sees it, read from the host's [UnattendedHostManager].
 */
object UnattendedHostSession {
  val isUnattendedMode: Boolean
    get() = UnattendedHostManager.getInstance().isUnattendedMode
}
