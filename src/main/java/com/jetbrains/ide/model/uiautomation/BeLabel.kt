/*
 * A control that shows one styled text, fixed when it is built.
 */
package com.jetbrains.ide.model.uiautomation

class BeLabel(val text: RichText) : BeControl()
