/*
 * One HTTP header of a browser request or response, as a name and value.
 */
package com.jetbrains.rd.ide.model

data class RdCefHeader(val name: String, val value: String)
