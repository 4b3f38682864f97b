package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

// The SSH agent forwarding part of the protocol: the remote side asks, this side answers.
class SshAgentProxyModel {
  val enabled: IProperty<Boolean> = Property(false)
  val requestIdentities: RdCall<SshIdentitiesRequest, List<SshIdentity>> = RdCall()
  val signRequest: RdCall<SshSignRequest, SignRequestResult> = RdCall()
}
