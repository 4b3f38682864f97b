// Stand-in for the maker's protocol library (a protocol): here only the holder of the models attached to it, no wire.
package com.jetbrains.rd.framework

import kotlin.reflect.KClass

interface IProtocol {
  // the model of the given class attached to this protocol, created on first use
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}
