/*
 * Answers the remote side's identity and signing requests by passing them to a JSch agent proxy
 * and turning its answers into the model's result types.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.jcraft.jsch.agentproxy.AgentProxy
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshIdentitiesRequest
import com.jetbrains.codeWithMe.model.SshIdentity
import com.jetbrains.codeWithMe.model.SshSignRequest
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection

// Forwards the requests of the remote side to a local agent.
class SshAgentConnectionOverProxy(private val agentProxy: AgentProxy) : SshAgentConnection {
  /**
   * The request's fields are not read: every identity the proxy lists is returned, with its
   * comment bytes decoded as UTF-8.
   */
  override fun requestIdentities(request: SshIdentitiesRequest): List<SshIdentity> =
    agentProxy.identities.map { SshIdentity(it.blob, String(it.comment, Charsets.UTF_8)) }

  override fun sign(request: SshSignRequest): SignRequestResult {
    val signature = agentProxy.sign(request.keyBlob, request.data)
    // A null or zero-length signature becomes a failure result, so an empty signature never counts
    // as success.
    return if (signature == null || signature.isEmpty()) FailureSignRequestResult() else SuccessSignRequestResult(signature)
  }
}
