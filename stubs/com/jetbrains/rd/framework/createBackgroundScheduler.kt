// Stand-in for the maker's protocol library (background scheduler): one JDK worker thread, shut down with the lifetime.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executors

fun createBackgroundScheduler(lifetime: Lifetime, name: String): IScheduler {
  var worker: Thread? = null
  val executor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, name).apply { isDaemon = true; worker = this }
  }
  lifetime.onTermination { executor.shutdown() }
  return object : IScheduler {
    override val isActive: Boolean
      get() = Thread.currentThread() === worker

    override fun queue(action: () -> Unit) {
      executor.execute(action)
    }
  }
}
