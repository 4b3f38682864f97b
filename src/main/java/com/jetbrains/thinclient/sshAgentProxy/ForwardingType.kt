/*
 * Two forwarding modes, kept in ConnectionParams, whose default is LocalAgent.
 */
package com.jetbrains.thinclient.sshAgentProxy

enum class ForwardingType {
  LocalAgent,
  SpecifiedKey,
}
