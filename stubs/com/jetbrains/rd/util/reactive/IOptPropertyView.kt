// Stand-in for the maker's reactive library (optional properties): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IOptPropertyView<out T : Any> {
  val valueOrNull: T?

  // calls the handler with the value once set, then with every new one
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}
