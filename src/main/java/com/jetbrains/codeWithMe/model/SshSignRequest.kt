/*
 * A forwarded request to sign the data with the key in keyBlob.
 */
package com.jetbrains.codeWithMe.model

class SshSignRequest(val requesterProcess: SshRequesterProcessInfo, val keyBlob: ByteArray, val data: ByteArray) {
  /**
   * Shows only the byte counts of keyBlob and data, not their bytes.
   */
  override fun toString(): String = "SshSignRequest(requesterProcess=$requesterProcess, keyBlob=${keyBlob.size} bytes, data=${data.size} bytes)"
}
