// Stand-in for the IDE platform's disposable tree: only the members this project calls, plain JDK behaviour.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) {
    synchronized(children) { children.getOrPut(parent) { ArrayList() }.add(child) }
  }

  // disposes the children registered under the disposable (last first), then the disposable itself
  fun dispose(disposable: Disposable) {
    val registered = synchronized(children) { children.remove(disposable) }.orEmpty()
    registered.asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
