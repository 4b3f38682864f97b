// Stand-in for the IDE platform's result of following a documentation link: the target it leads to.
package com.intellij.platform.backend.documentation

class LinkResolveResult private constructor(val target: DocumentationTarget) {
  companion object {
    @JvmStatic
    fun resolvedTarget(target: DocumentationTarget): LinkResolveResult = LinkResolveResult(target)
  }
}
