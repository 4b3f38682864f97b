// Stand-in for the kernel's database snapshot: only the client clock this project reads.
package com.jetbrains.rhizomedb

import fleet.util.VectorClock

class DB(val clientClock: VectorClock?)
