/*
 * A sign request the agent could not satisfy; it carries no signature.
 */
package com.jetbrains.codeWithMe.model

class FailureSignRequestResult : SignRequestResult()
