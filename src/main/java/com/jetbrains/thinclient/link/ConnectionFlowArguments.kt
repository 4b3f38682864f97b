package com.jetbrains.thinclient.link

import java.net.URI

/**
 * What a connection flow starts from: the name the user joins with and the link to the host.
 */
data class ConnectionFlowArguments(val userName: String, val uri: URI)
