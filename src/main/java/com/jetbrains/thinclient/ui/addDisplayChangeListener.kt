@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package com.jetbrains.thinclient.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import sun.awt.DisplayChangedListener
import sun.java2d.SunGraphicsEnvironment
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap

// The environment holds its listeners weakly; this set keeps them reachable while they are registered.
private val registeredListeners = ConcurrentHashMap.newKeySet<DisplayChangedListener>()

/**
 * Calls [action] whenever the set or the configuration of the displays changes, until [lifetime] ends.
 */
fun addDisplayChangeListener(lifetime: Lifetime, action: () -> Unit) {
  val environment = GraphicsEnvironment.getLocalGraphicsEnvironment() as? SunGraphicsEnvironment ?: return
  val listener = object : DisplayChangedListener {
    override fun displayChanged() = action()

    override fun paletteChanged() {}
  }
  registeredListeners.add(listener)
  environment.addDisplayChangedListener(listener)
  lifetime.onTermination {
    environment.removeDisplayChangedListener(listener)
    registeredListeners.remove(listener)
  }
}
