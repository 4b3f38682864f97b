// Stand-in for the IDE platform's URI helper: the `key=value&...` pairs of a URI fragment, decoded.
package com.intellij.util

import java.net.URI
import java.net.URLDecoder

fun URI.getFragmentParameters(): Map<String, String> {
  val fragment = rawFragment ?: return emptyMap()
  return fragment.split('&').filter { it.isNotEmpty() }.associate {
    val name = it.substringBefore('=')
    val value = it.substringAfter('=', "")
    URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
  }
}
