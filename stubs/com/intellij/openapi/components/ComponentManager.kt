// Stand-in for the IDE platform's service container: one lazily created instance per service class.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

abstract class ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  // A service is built by its constructor that takes this container, or else by its no-argument one.
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    val withOwner = serviceClass.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(this) }
    val constructor = withOwner ?: serviceClass.getDeclaredConstructor()
    constructor.isAccessible = true
    if (withOwner != null) constructor.newInstance(this) else constructor.newInstance()
  })
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java)
