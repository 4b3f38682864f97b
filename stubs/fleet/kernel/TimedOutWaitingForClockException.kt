// Stand-in for the kernel's clock wait timeout.
package fleet.kernel

import fleet.util.CompressedVectorClock

class TimedOutWaitingForClockException(clock: CompressedVectorClock) : RuntimeException("Timed out waiting for clock $clock")
