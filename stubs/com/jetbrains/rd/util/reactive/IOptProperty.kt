// Stand-in for the maker's reactive library (optional properties): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.reactive

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}
