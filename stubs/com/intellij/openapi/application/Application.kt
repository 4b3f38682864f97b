// Stand-in for the IDE platform's application: only the members this project calls.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.MessageBus
import java.awt.GraphicsEnvironment
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.swing.SwingUtilities

open class Application : ComponentManager() {
  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  val messageBus: MessageBus = MessageBus()

  fun invokeAndWait(runnable: () -> Unit) {
    if (SwingUtilities.isEventDispatchThread()) runnable() else SwingUtilities.invokeAndWait(runnable)
  }

  private val writeLock = ReentrantReadWriteLock()

  val isWriteActionInProgress: Boolean get() = writeLock.isWriteLocked

  fun <T> runWriteAction(action: () -> T): T {
    writeLock.writeLock().lock()
    try {
      return action()
    }
    finally {
      writeLock.writeLock().unlock()
    }
  }

  // The stand-in keeps its settings in memory, so there is nothing to write.
  fun saveSettings() {}
}
