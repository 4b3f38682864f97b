// Stand-in for the IDE platform's lifetime/disposable bridge: only the members this project calls, plain Kotlin.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

// a disposable that is disposed when the lifetime ends, and whose disposal ends a lifetime nested in this one
fun Lifetime.createNestedDisposable(): Disposable {
  val nested = createNested()
  val disposable = Disposable { nested.terminate() }
  nested.onTermination { Disposer.dispose(disposable) }
  return disposable
}
