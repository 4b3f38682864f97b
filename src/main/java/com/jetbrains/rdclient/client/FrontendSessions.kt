package com.jetbrains.rdclient.client

// Application service: the frontend session that is open now, if any.
class FrontendSessions {
  @Volatile
  var appSession: FrontendAppSession? = null
}
