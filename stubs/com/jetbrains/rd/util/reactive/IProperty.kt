// Stand-in for the maker's reactive library (properties): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IProperty<T> {
  var value: T

  fun set(newValue: T)

  // calls the handler with the current value, then with every new one
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}
