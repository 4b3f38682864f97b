/*
 * One agent identity: its public key blob and the comment kept with it.
 */
package com.jetbrains.codeWithMe.model

class SshIdentity(val blob: ByteArray, val comment: String)
