/*
 * Result values held in AuthDialogState.authData, here a fetched key path.
 */
package com.jetbrains.thinclient.sshAgentProxy.ui

sealed class SshAuthResult {
  class KeyPathFetched(val keyPath: String) : SshAuthResult()
}
