// Stand-in for the kernel's database context, bound per thread: only the members this project calls.
package com.jetbrains.rhizomedb

class DbContext(val impl: DB) {
  companion object {
    private val bound = ThreadLocal<DbContext?>()

    fun isBound(): Boolean = bound.get() != null

    val threadBound: DbContext get() = bound.get() ?: error("No database context is bound to this thread")
  }
}
