// Stand-in for the maker's reactive library (observable list): only the members this project calls, plain JDK behaviour.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class ViewableList<T> : AbstractMutableList<T>() {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index)
    class Update<T>(index: Int, val oldValue: T, val newValue: T) : Event<T>(index)
  }

  private val storage = ArrayList<T>()
  private val change = Signal<Event<T>>()

  override val size: Int
    get() = storage.size

  override fun get(index: Int): T = storage[index]

  override fun add(index: Int, element: T) {
    storage.add(index, element)
    change.fire(Event.Add(index, element))
  }

  override fun removeAt(index: Int): T = storage.removeAt(index).also { change.fire(Event.Remove(index, it)) }

  override fun set(index: Int, element: T): T =
    storage.set(index, element).also { change.fire(Event.Update(index, it, element)) }

  // replays the current elements as additions, then reports every change
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    storage.toList().forEachIndexed { index, element -> handler(Event.Add(index, element)) }
  }
}
