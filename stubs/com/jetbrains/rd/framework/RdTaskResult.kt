// Stand-in for the maker's protocol library (call results): only the members this project calls, plain Kotlin.
package com.jetbrains.rd.framework

sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>()
  object Cancelled : RdTaskResult<Nothing>()
  class Fault(val error: Throwable) : RdTaskResult<Nothing>()
}
