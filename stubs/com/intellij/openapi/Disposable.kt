// Stand-in for the IDE platform's disposable contract.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
