// Stand-in for the IDE platform's data context.
package com.intellij.openapi.actionSystem

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}
