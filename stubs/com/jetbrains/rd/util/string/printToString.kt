// Stand-in for the maker's reactive library (pretty printing): plain toString.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
