// Stand-in for the RPC client's causality timeout error.
package fleet.rpc.client

class RpcCausalityTimeout(message: String, cause: Throwable) : RuntimeException(message, cause)
