// Stand-in for the IDE platform's application-level client session: only the members this project calls.
package com.intellij.openapi.client

interface ClientAppSession
