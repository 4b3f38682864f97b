package com.jetbrains.codeWithMe.model

// A file on the client's machine, by its system-independent path.
data class RemoteFileAddress(val path: String)
