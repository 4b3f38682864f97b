/*
 * Result of a forwarded sign request; the success and failure results extend it.
 */
package com.jetbrains.codeWithMe.model

sealed class SignRequestResult
