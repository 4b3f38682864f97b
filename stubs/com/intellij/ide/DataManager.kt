// Stand-in for the IDE platform's data manager: a component's data comes from it and its parents that provide
// data, the innermost first.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import java.awt.Component

class DataManager private constructor() {
  fun getDataContext(component: Component?): DataContext {
    val collected = HashMap<String, Any>()
    val sink = object : DataSink {
      override fun <T : Any> set(key: DataKey<T>, data: T?) {
        if (data != null) collected.putIfAbsent(key.name, data)
      }
    }
    var current = component
    while (current != null) {
      (current as? UiDataProvider)?.uiDataSnapshot(sink)
      current = current.parent
    }
    return object : DataContext {
      @Suppress("UNCHECKED_CAST")
      override fun <T> getData(key: DataKey<T>): T? = collected[key.name] as T?
    }
  }

  companion object {
    private val instance = DataManager()

    @JvmStatic fun getInstance(): DataManager = instance
  }
}
