// Stand-in for the IDE platform's extension point name: only the members this project calls, plain JDK behaviour.
package com.intellij.openapi.extensions

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  // The host fills this from plug-in descriptors; the stand-in loads none.
  private val extensions = CopyOnWriteArrayList<T>()

  // One failing extension is logged and does not stop the others.
  fun forEachExtensionSafe(consumer: (T) -> Unit) {
    for (extension in extensions) {
      try {
        consumer(extension)
      }
      catch (e: Exception) {
        Logger.getInstance(ExtensionPointName::class.java).error("Extension ${extension.javaClass.name} of $name failed", e)
      }
    }
  }
}
