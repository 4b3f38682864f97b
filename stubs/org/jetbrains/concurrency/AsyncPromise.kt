// Stand-in for the IDE platform's settable promise, over a JDK CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

/**
 * Only completes, fails and takes success or error handlers, unlike the platform's promise, which
 * also offers then, blockingGet and cancel.
 */
class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(value: T) {
    future.complete(value)
  }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }

  override fun onSuccess(handler: (T) -> Unit): Promise<T> = apply {
    future.whenComplete { value, error -> if (error == null) handler(value) }
  }

  override fun onError(handler: (Throwable) -> Unit): Promise<T> = apply {
    future.whenComplete { _, error -> if (error != null) handler((error as? CompletionException)?.cause ?: error) }
  }
}
