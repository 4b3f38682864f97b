package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/**
 * Calls that the code makes by reflection. Which method an id stands for is kept in a table of hidden calls,
 * and this build has no such table, so no id resolves.
 */
object ReflectiveCalls {
  fun packArguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  fun resolveMethod(id: Long, key: Long): Method =
    throw IllegalStateException("No method is known for the hidden call $id: this build has no table of hidden calls")
}
