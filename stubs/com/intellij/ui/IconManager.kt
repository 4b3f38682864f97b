// Stand-in for the IDE platform's icon manager; the stand-in icons are painted and need no activation.
package com.intellij.ui

object IconManager {
  @JvmStatic
  fun activate(pluginClassLoader: ClassLoader?) {}
}
