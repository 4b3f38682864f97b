// Stand-in for the maker's reactive library (properties): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Property<T>(initial: T) : IProperty<T> {
  private val change = Signal<T>()

  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  override fun set(newValue: T) {
    value = newValue
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }
}
