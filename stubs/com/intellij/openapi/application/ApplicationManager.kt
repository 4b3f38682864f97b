// Stand-in for the IDE platform's application holder.
package com.intellij.openapi.application

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
