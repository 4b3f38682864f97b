// Stand-in for the IDE platform's action presentation: text, description, icon, enabled state and client
// properties, each change reported to property change listeners (a client property under its key's name).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.Icon

/**
 * Unlike the platform's presentation, this one has no visible flag, so a toolbar here cannot hide
 * an item.
 */
class Presentation(text: String? = null) {
  private val changes = PropertyChangeSupport(this)
  private val clientProperties = HashMap<Key<*>, Any?>()

  var text: String? = text
    set(value) = changes.firePropertyChange(PROP_TEXT, field, value.also { field = it })
  var description: String? = null
    set(value) = changes.firePropertyChange(PROP_DESCRIPTION, field, value.also { field = it })
  var icon: Icon? = null
    set(value) = changes.firePropertyChange(PROP_ICON, field, value.also { field = it })
  var isEnabled: Boolean = true
    @JvmName("putEnabled") set(value) = changes.firePropertyChange(PROP_ENABLED, field, value.also { field = it })

  fun setEnabled(enabled: Boolean) {
    isEnabled = enabled
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?

  fun <T> putClientProperty(key: Key<T>, value: T?) {
    changes.firePropertyChange(key.toString(), clientProperties.put(key, value), value)
  }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)

  companion object {
    const val PROP_TEXT: String = "text"
    const val PROP_DESCRIPTION: String = "description"
    const val PROP_ICON: String = "icon"
    const val PROP_ENABLED: String = "enabled"
  }
}
