// Stand-in for the maker's reactive library (property helpers): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun <T> IProperty<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { cur ->
    handler(prev, cur)
    prev = Maybe.Just(cur)
  }
}

fun <T> IProperty<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) {
  advise(lifetime) { target.set(it) }
}

// runs the action each time the value becomes true, with a lifetime that ends when it turns false
fun IProperty<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) {
  var whileTrue: LifetimeDefinition? = null
  advise(lifetime) { value ->
    whileTrue?.terminate()
    whileTrue = if (value) lifetime.createNested().also(action) else null
  }
}
