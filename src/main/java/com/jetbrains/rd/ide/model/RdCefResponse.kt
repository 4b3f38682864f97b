package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall

// The answer to a resource request: its status and headers; the body is fetched chunk by chunk,
// at most the asked number of bytes each.
class RdCefResponse(
  val errorCode: Int,
  val status: Int,
  val statusText: String,
  val mimeType: String,
  val headers: List<RdCefHeader>,
  val length: Int,
  val redirectUrl: String?,
) {
  val nextDataChunk: RdCall<Int, ByteArray> = RdCall()
}
