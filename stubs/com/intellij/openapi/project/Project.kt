// Stand-in for the IDE platform's project: a named folder with its own services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

open class Project(val name: String, val basePath: String?) : ComponentManager()
