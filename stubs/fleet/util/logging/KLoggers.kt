// Stand-in for the kernel's logger factory.
package fleet.util.logging

import java.util.logging.Logger

object KLoggers {
  fun logger(name: String): KLogger = KLogger(Logger.getLogger(name))
}

// The name of the class in which the given lambda is written.
fun loggerNameFromSource(source: () -> Unit): String = source.javaClass.name.substringBefore('$')
