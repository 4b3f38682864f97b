// Stand-in for the IDE platform's "new UI" switch, held in memory for this run.
package com.intellij.ui

object NewUiValue {
  @Volatile
  private var enabled: Boolean = System.getProperty("ide.experimental.ui")?.toBoolean() ?: true

  @JvmStatic fun isEnabled(): Boolean = enabled

  @JvmStatic fun isAvailable(): Boolean = true

  @JvmStatic fun overrideNewUiForOneRemDevSession(newUi: Boolean) {
    enabled = newUi
  }
}
