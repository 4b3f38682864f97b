/*
 * Converts text rendering hints between AWT RenderingHints values and the remote side's
 * TextAntialiasing and fractional-metrics flag; one table maps each antialiasing mode to its AWT
 * value and serves both directions.
 */
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.codeWithMe.model.TextAntialiasing
import java.awt.RenderingHints

/**
 * Each of the eight modes maps to a distinct AWT value, so a reverse lookup by value finds at most
 * one key.
 */
private val antialiasingHints = mapOf(
  TextAntialiasing.Default to RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,
  TextAntialiasing.Off to RenderingHints.VALUE_TEXT_ANTIALIAS_OFF,
  TextAntialiasing.On to RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
  TextAntialiasing.Gasp to RenderingHints.VALUE_TEXT_ANTIALIAS_GASP,
  TextAntialiasing.LcdHrgb to RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB,
  TextAntialiasing.LcdHbgr to RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR,
  TextAntialiasing.LcdVrgb to RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB,
  TextAntialiasing.LcdVbgr to RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR,
)

// An AWT text antialiasing hint as the remote side knows it; an unset hint is the default.
fun textAntiAliasingHintToLx(hint: Any?): TextAntialiasing =
  antialiasingHints.entries.firstOrNull { it.value == hint }?.key ?: TextAntialiasing.Default

/**
 * Cannot fail for any TextAntialiasing, because the table holds all eight entries.
 */
fun toAwtHint(antialiasing: TextAntialiasing): Any = antialiasingHints.getValue(antialiasing)

/**
 * Anything but FRACTIONALMETRICS_ON, including null and FRACTIONALMETRICS_DEFAULT, counts as off.
 */
fun fractionalMetricsEnabled(hint: Any?): Boolean = hint == RenderingHints.VALUE_FRACTIONALMETRICS_ON

fun fractionalMetricsAwtHint(enabled: Boolean): Any =
  if (enabled) RenderingHints.VALUE_FRACTIONALMETRICS_ON else RenderingHints.VALUE_FRACTIONALMETRICS_OFF
