// Stand-in for the maker's protocol library (a protocol): keeps one model per class, no wire.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

class Protocol : IProtocol {
  private val extensions = ConcurrentHashMap<KClass<*>, Any>()

  override fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T =
    clazz.java.cast(extensions.computeIfAbsent(clazz) { create() })
}
