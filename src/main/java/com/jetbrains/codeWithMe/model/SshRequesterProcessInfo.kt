package com.jetbrains.codeWithMe.model

// The remote process that asks the forwarded agent.
data class SshRequesterProcessInfo(
  val pid: Long,
  val executable: String,
  val fullCommandLine: String,
  val processTree: String?,
)
