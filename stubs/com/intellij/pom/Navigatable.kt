// Stand-in for the IDE platform's navigatable element.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)
}
