package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall

// A browser shown on this side whose resources the other side serves.
class RdCefBrowser {
  val resourceRequest: RdCall<RdCefResourceRequest, RdCefResponse> = RdCall()
}
