// Stand-in for the IDE platform's promise: only the members this project calls, plain JDK behaviour.
package org.jetbrains.concurrency

interface Promise<T> {
  fun onSuccess(handler: (T) -> Unit): Promise<T>

  fun onError(handler: (Throwable) -> Unit): Promise<T>
}
