// Stand-in for the IDE platform's application lifecycle listener: only the events this project sends.
package com.intellij.ide

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}
