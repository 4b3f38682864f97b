package com.jetbrains.thinclient.sshAgentProxy.state

import com.jetbrains.thinclient.sshAgentProxy.ConnectionParams
import com.jetbrains.thinclient.sshAgentProxy.ProvideAccessType
import com.jetbrains.thinclient.sshAgentProxy.ui.SshAuthResult
import kotlinx.coroutines.flow.MutableStateFlow

// What the user chose in the SSH authorisation dialog.
class AuthDialogState {
  var connectionParams: ConnectionParams = ConnectionParams()
  var providedAccessType: ProvideAccessType = ProvideAccessType.AllowForThisRequest
  val accessType: ProvideAccessType
    get() = providedAccessType

  // results that arrive while the dialog is open (e.g. a fetched key path)
  val authData: MutableStateFlow<SshAuthResult?> = MutableStateFlow(null)
}
