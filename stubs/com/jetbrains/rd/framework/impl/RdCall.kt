// Stand-in for the maker's protocol library (calls answered on this side): only the members this project calls, plain Kotlin.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class RdCall<TReq, TRes> {
  var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null
    private set
  var handlerScheduler: IScheduler? = null
    private set

  // answers the remote side's requests with the handler, run on the handler scheduler
  fun set(cancellationScheduler: IScheduler? = null, handlerScheduler: IScheduler? = null, handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handlerScheduler = handlerScheduler
    this.handler = handler
  }

  // Starts a call from this side. With no wire, the handler set on this call answers it; with none set, it faults.
  private fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> {
    val task = RdTask<TRes>()
    val run = {
      try {
        val answer = handler ?: throw IllegalStateException("No handler answers this call")
        answer(lifetime, request).result.advise(lifetime) { if (it != null) task.result.set(it) }
      } catch (e: Throwable) {
        task.result.set(RdTaskResult.Fault(e))
      }
    }
    handlerScheduler?.queue(run) ?: run()
    return task
  }

  // reports the result on the scheduler
  fun startAndAdviseOn(lifetime: Lifetime, scheduler: IScheduler, request: TReq, onResult: (RdTaskResult<TRes>) -> Unit) {
    start(lifetime, request).result.advise(lifetime) { result -> if (result != null) scheduler.queue { onResult(result) } }
  }

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes = suspendCancellableCoroutine { continuation ->
    val callLifetime = lifetime.createNested()
    continuation.invokeOnCancellation { callLifetime.terminate() }
    start(callLifetime, request).result.advise(callLifetime) { result ->
      when (result) {
        null -> return@advise
        is RdTaskResult.Success -> continuation.resume(result.value)
        is RdTaskResult.Cancelled -> continuation.cancel()
        is RdTaskResult.Fault -> continuation.resumeWithException(result.error)
      }
      callLifetime.terminate()
    }
  }
}
