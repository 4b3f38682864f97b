// Stand-in for the IDE platform's API status annotations: only the marker this project uses.
package org.jetbrains.annotations

object ApiStatus {
  // Marks an API that is internal to its product and may change without notice.
  @Retention(AnnotationRetention.BINARY)
  annotation class Internal
}
