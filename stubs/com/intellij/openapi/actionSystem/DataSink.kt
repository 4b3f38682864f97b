// Stand-in for the IDE platform's data sink, which a UI data provider fills.
package com.intellij.openapi.actionSystem

interface DataSink {
  fun <T : Any> set(key: DataKey<T>, data: T?)
}
