package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall

// Quick documentation of one element; its links lead to the documentation of other elements.
class QuickDocSession(val initialInfo: QuickDocElementInfo?) {
  val fetchInfoByLink: RdCall<String, QuickDocElementInfo> = RdCall()
}
