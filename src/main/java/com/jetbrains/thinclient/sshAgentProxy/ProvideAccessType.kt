/*
 * How long a grant lasts; AuthDialogState starts at AllowForThisRequest.
 */
package com.jetbrains.thinclient.sshAgentProxy

enum class ProvideAccessType {
  AllowForThisRequest,
  AllowForSession,
}
