// Stand-in for the RPC client's interceptor contract: it may rewrite each call request and look at each result.
package fleet.rpc.client

import fleet.rpc.core.RpcMessage

interface RpcInterceptor {
  suspend fun interceptCallRequest(request: RpcMessage.CallRequest): RpcMessage.CallRequest = request

  suspend fun interceptCallResult(displayName: String, result: RpcMessage.CallResult) {}
}
