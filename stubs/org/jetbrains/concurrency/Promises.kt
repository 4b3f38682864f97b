// Stand-in for the IDE platform's promise factory: only the members this project calls.
package org.jetbrains.concurrency

import java.util.concurrent.CancellationException

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().apply { setResult(value) }

  @JvmStatic
  fun <T> rejectedPromise(error: Throwable): Promise<T> = AsyncPromise<T>().apply { setError(error) }

  @JvmStatic
  fun <T> cancelledPromise(): Promise<T> = rejectedPromise(CancellationException())
}
