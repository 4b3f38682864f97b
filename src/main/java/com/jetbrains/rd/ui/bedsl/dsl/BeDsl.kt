/*
 * Builders for controls described on the host: each function makes a Be control, and those bound
 * to reactive properties keep following them for the given lifetime. A text box stays in step with
 * its property in both directions, and a validation rule reruns on each text change to set
 * validationResult.
 */
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeValidationResult
import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.flowInto
import javax.swing.Icon

fun horizontalGrid(init: BeGrid.() -> Unit): BeGrid = BeGrid(horizontal = true).apply(init)

/**
 * Replaces all of the grid's elements with the single one given.
 */
fun BeGrid.setElement(element: BeControl) = elements.set(listOf(element))

/**
 * Style 0 is plain, and no foreground colour is set.
 */
fun label(text: String): BeLabel = BeLabel(RichText(text, 0, null))

fun richText(text: RichText): BeLabel = BeLabel(text)

fun icon(lifetime: Lifetime, source: IProperty<Icon?>): BeIcon = BeIcon().apply { source.flowInto(lifetime, icon) }

// a text box that edits the property: each one follows the other
fun textBox(property: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox().apply {
  // Property to box and box to property, so an edit on either side reaches the other.
  property.flowInto(lifetime, text)
  text.flowInto(lifetime, property)
}

/**
 * Returns the same control typed as itself, so calls can be chained inside builders.
 */
fun <T : BeControl> T.withMargin(margin: BeMargin): T = apply { this.margin = margin }

// checks the text with the rule on every change
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  text.advise(lifetime) {
    val result = rule(it)
    // The rule's states and message are copied unchanged into the box's result.
    validationResult.set(BeValidationResult(result.states, result.message))
  }
}
