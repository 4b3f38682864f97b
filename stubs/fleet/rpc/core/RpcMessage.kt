// Stand-in for the RPC layer's messages: only the call request and its result, each with its metadata.
package fleet.rpc.core

import kotlinx.serialization.json.JsonElement

sealed interface RpcMessage {
  data class CallRequest(
    val requestId: String,
    val service: String,
    val method: String,
    val arguments: JsonElement,
    val meta: Map<String, JsonElement>,
  ) : RpcMessage

  data class CallResult(val requestId: String, val result: JsonElement, val meta: Map<String, JsonElement>) : RpcMessage
}
