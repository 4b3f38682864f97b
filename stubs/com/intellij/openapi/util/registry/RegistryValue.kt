// Stand-in for the IDE platform's registry value: only the members this project calls.
package com.intellij.openapi.util.registry

import com.intellij.openapi.Disposable

class RegistryValue(val key: String) {
  // Values come from system properties, which do not change under the stand-in, so a listener is never called.
  fun addListener(listener: RegistryValueListener, parentDisposable: Disposable) {}
}
