package com.jetbrains.thinclient.impl.link

import com.jetbrains.thinclient.link.ConnectionFlowArguments

/**
 * A link that another frontend process already serves; this process has nothing to open.
 */
class LinkedInOtherProcess(arguments: ConnectionFlowArguments) : ConnectionLink(arguments) {
  override suspend fun open() {}
}
