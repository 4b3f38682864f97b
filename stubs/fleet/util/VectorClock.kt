// Stand-in for the kernel's vector clock: the count of changes seen from each origin.
package fleet.util

data class VectorClock(val clock: Map<String, Long>) {
  // Origins without changes are left out.
  fun compressed(): CompressedVectorClock = CompressedVectorClock(clock.filterValues { it > 0 })

  fun covers(other: CompressedVectorClock): Boolean = other.clock.all { (origin, count) -> (clock[origin] ?: 0) >= count }
}
