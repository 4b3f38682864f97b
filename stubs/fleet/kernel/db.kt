// Stand-in for the kernel's access to the current database snapshot.
package fleet.kernel

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext

fun db(): DB = DbContext.threadBound.impl
