package com.jetbrains.thinclient.sshAgentProxy

import java.nio.file.Path

object MsysSshAgentBinariesLocator {
  // the msys tools (ssh-agent, ssh-add) that Git for Windows installs
  val msysSshAgentDirectory: Path
    get() = Path.of(System.getenv("ProgramFiles") ?: "C:\\Program Files", "Git", "usr", "bin")
}
