/*
 * Starts quick documentation sessions for an editor offset; each protocol gets one model, made the
 * first time it is asked for.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall

class QuickDocHostModel {
  val startQuickDocSession: RdCall<SessionRequest, QuickDocSession> = RdCall()
}

val IProtocol.quickDocHostModel: QuickDocHostModel
  get() = getOrCreateExtension(QuickDocHostModel::class) { QuickDocHostModel() }
