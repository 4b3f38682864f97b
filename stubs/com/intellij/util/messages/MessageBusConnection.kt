// Stand-in for the IDE platform's message bus connection: only the members this project calls, plain JDK behaviour.
package com.intellij.util.messages

import com.intellij.openapi.Disposable

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.add(this, topic, handler)

  override fun dispose() = bus.removeAll(this)
}
