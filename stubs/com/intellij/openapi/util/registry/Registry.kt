// Stand-in for the IDE platform's registry: values come from system properties of the same key.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)

  @JvmStatic
  fun intValue(key: String, defaultValue: Int, minValue: Int, maxValue: Int): Int =
    System.getProperty(key)?.toIntOrNull()?.coerceIn(minValue, maxValue) ?: defaultValue

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean = false): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
