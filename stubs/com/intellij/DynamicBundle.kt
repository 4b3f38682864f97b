// Stand-in for the IDE platform's message bundle: texts from a properties resource, formatted with MessageFormat;
// a text that is not there shows as its key.
package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

abstract class DynamicBundle(private val pathToBundle: String) {
  private val bundle: ResourceBundle? by lazy {
    try {
      ResourceBundle.getBundle(pathToBundle)
    }
    catch (e: MissingResourceException) {
      null
    }
  }

  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: return key
    return MessageFormat.format(pattern, *params)
  }
}
