// Stand-in for the maker's reactive library (lifetimes): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.lifetime

val Lifetime.isNotAlive: Boolean
  get() = !isAlive
