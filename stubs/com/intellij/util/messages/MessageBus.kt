// Stand-in for the IDE platform's message bus: only the members this project calls, plain JDK behaviour (java.lang.reflect.Proxy).
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class MessageBus {
  private class Subscription(val connection: MessageBusConnection, val topic: Topic<*>, val handler: Any)

  private val subscriptions = CopyOnWriteArrayList<Subscription>()

  // the connection ends when its parent is disposed
  fun connect(parentDisposable: Disposable): MessageBusConnection =
    MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

  // a listener that hands each call on to every subscriber of the topic, in the calling thread
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val listenerClass = topic.listenerClass
    return listenerClass.cast(Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *args.orEmpty())
      for (subscription in subscriptions) {
        if (subscription.topic === topic) method.invoke(subscription.handler, *args.orEmpty())
      }
      null
    })
  }

  internal fun add(connection: MessageBusConnection, topic: Topic<*>, handler: Any) {
    subscriptions.add(Subscription(connection, topic, handler))
  }

  internal fun removeAll(connection: MessageBusConnection) {
    subscriptions.removeIf { it.connection === connection }
  }
}
