/*
 * Makes link controls that either carry a URL or run an action when clicked; the action stops
 * running when the lifetime ends.
 */
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

@Suppress("UNUSED_PARAMETER")
fun link(text: String, lifetime: Lifetime, url: String): BeLink = BeLink(text, url)

fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink =
  BeLink(text).apply { clicked.advise(lifetime) { action() } }
