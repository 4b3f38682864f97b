/*
 * The successful result of a forwarded SSH sign request, holding the signature bytes.
 */
package com.jetbrains.codeWithMe.model

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()
