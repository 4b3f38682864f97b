// Stand-in for the IDE platform's virtual file: a file known by its path.
package com.intellij.openapi.vfs

abstract class VirtualFile {
  abstract val path: String
}
