// Stand-in for the maker's reactive library: an optional value, plain Kotlin.
package com.jetbrains.rd.util

sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<out T>(val value: T) : Maybe<T>()

  val asNullable: T?
    get() = (this as? Just<T>)?.value
}
