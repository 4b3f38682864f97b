// Stand-in for the IDE platform's Kotlin UI DSL (a value to bind a component to): only the members this project calls.
package com.intellij.ui.dsl.builder

class MutableProperty<T>(private val getter: () -> T, private val setter: (T) -> Unit) {
  fun get(): T = getter()

  fun set(value: T) = setter(value)
}
