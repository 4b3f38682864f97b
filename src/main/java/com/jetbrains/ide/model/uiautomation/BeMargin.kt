/*
 * Spacing around a control on each side, in the order left, top, right, bottom.
 */
package com.jetbrains.ide.model.uiautomation

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)
