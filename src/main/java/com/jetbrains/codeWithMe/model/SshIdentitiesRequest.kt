/*
 * Asks the local agent for its identities on behalf of a remote process.
 */
package com.jetbrains.codeWithMe.model

data class SshIdentitiesRequest(val requesterProcess: SshRequesterProcessInfo)
