// Stand-in for the kernel's logger: only the members this project calls, over java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val delegate: Logger) {
  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINEST)
  val isWarnEnabled: Boolean get() = delegate.isLoggable(Level.WARNING)

  fun trace(message: String) = delegate.log(Level.FINEST, message)

  fun warn(t: Throwable, message: String) = delegate.log(Level.WARNING, message, t)
}
