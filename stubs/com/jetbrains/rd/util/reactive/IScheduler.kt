// Stand-in for the maker's reactive library (schedulers): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.reactive

interface IScheduler {
  val isActive: Boolean

  fun queue(action: () -> Unit)
}
