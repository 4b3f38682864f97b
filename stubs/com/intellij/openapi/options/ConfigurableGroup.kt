// Stand-in for the IDE platform's group of settings pages.
package com.intellij.openapi.options

interface ConfigurableGroup {
  val configurables: List<Configurable>
}
