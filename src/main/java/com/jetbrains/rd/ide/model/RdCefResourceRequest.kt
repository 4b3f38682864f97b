package com.jetbrains.rd.ide.model

// A resource the browser asks for, and the frame that asks (null when no frame does).
data class RdCefResourceRequest(val request: RdCefRequest, val frame: RdCefFrame?)
