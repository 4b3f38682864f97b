// Stand-in for the IDE platform's tree UI helper: only the members this project calls, plain Swing.
package com.intellij.ui

import javax.swing.JTree

class TreeUIHelper private constructor() {
  // Swing's tree UI already selects the next row whose text starts with the typed prefix.
  fun installTreeSpeedSearch(tree: JTree) {}

  companion object {
    private val instance = TreeUIHelper()

    @JvmStatic fun getInstance(): TreeUIHelper = instance
  }
}
