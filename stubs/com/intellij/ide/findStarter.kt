// Stand-in for the IDE platform's lookup of a starter by its command name; the stand-in host registers none.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter

fun findStarter(key: String): ApplicationStarter? = null
