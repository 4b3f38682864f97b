/*
 * Localized frontend messages from messages.PlatformFrontendSplitBundle, with parameters filled
 * in.
 */
package com.jetbrains.thinclient

import com.intellij.DynamicBundle

object PlatformFrontendSplitBundle : DynamicBundle("messages.PlatformFrontendSplitBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
