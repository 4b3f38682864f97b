// Stand-in for the IDE platform's pointer: gives back the object it points to, or null when that is gone.
package com.intellij.model

interface Pointer<T> {
  fun dereference(): T?
}
