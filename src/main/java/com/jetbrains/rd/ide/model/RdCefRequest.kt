/*
 * An HTTP request made by the browser: its URL, method and headers.
 */
package com.jetbrains.rd.ide.model

data class RdCefRequest(val url: String, val method: String, val headers: List<RdCefHeader>)
