// Stand-in for the maker's protocol library (call tasks): only the members this project calls, plain Kotlin.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.reactive.Property

class RdTask<T> {
  val result: Property<RdTaskResult<T>?> = Property(null)

  fun set(value: T) = result.set(RdTaskResult.Success(value))

  companion object {
    fun <T> fromResult(value: T): RdTask<T> = RdTask<T>().apply { set(value) }
  }
}
