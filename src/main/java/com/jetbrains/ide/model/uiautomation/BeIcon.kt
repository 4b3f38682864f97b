/*
 * An icon control whose image and tooltip can change after it is built; both start null.
 */
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

class BeIcon : BeControl() {
  val icon: Property<Icon?> = Property(null)
  val tooltip: Property<String?> = Property(null)
}
