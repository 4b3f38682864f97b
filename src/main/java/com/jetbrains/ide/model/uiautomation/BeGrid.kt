/*
 * A horizontal or vertical group of child controls, kept as a reactive list.
 */
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

class BeGrid(val horizontal: Boolean) : BeControl() {
  val elements: Property<List<BeControl>> = Property(emptyList())
}
