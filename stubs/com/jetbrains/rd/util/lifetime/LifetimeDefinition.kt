// Stand-in for the maker's reactive library (lifetimes): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.lifetime

class LifetimeDefinition(parent: Lifetime? = null) : Lifetime(parent) {
  fun terminate() = terminateTree()
}
