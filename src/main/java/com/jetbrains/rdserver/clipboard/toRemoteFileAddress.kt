package com.jetbrains.rdserver.clipboard

import com.jetbrains.codeWithMe.model.RemoteFileAddress
import java.io.File

// The address of a file of this machine, with '/' as separator, as the other side takes it.
fun String.toRemoteFileAddress(): RemoteFileAddress = RemoteFileAddress(replace(File.separatorChar, '/'))
