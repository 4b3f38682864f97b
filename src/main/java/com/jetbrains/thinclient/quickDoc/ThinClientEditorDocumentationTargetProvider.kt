package com.jetbrains.thinclient.quickDoc

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

// Documentation of editor elements in a project; one documentation request is alive at a time.
class ThinClientEditorDocumentationTargetProvider(val project: Project) {
  private var current: LifetimeDefinition? = null

  // ends the lifetime of the previous request and gives a new one
  val nextLifetime: Lifetime
    get() = synchronized(this) {
      current?.terminate()
      LifetimeDefinition().also { current = it }
    }
}
