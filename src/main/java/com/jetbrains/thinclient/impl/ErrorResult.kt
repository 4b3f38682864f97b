package com.jetbrains.thinclient.impl

/**
 * Reasons a frontend launch ends without a connection; each has its own process exit code.
 */
enum class ErrorResult {
  TWO_CLIENTS_DIFFERENT_NEW_UI,
  LAUNCHED_IN_OTHER_PROCESS,
  NO_CONNECTION_TRANSPORT;

  fun exitCode(): Int = ordinal + 1
}
