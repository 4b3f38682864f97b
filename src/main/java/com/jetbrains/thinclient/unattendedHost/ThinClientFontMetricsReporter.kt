/*
 * Measures text for a remote session and publishes the results. For each distinct monitor scale,
 * it records the advance widths of code points 0 to 127 and of one full-width and one half-width
 * CJK character, under the antialiasing and fractional-metrics hints currently set for the UI and
 * for the editor. initialize records the monitor scales and reruns updateFontMetrics when the
 * scales, the look and feel, the editor color scheme or either of two registry values change.
 * updateFontMetrics publishes the full set and remembers its keys in sentMetricsKeys.
 * onMisSizedTextRendering batches extra keys in scheduledMetricsKeys, and sendMetricsIfNotYet
 * measures only the keys not already sent.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package com.jetbrains.thinclient.unattendedHost

import com.intellij.ide.ui.AntialiasingType
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.FontFamilyService
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.ui.AppUIUtil
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.FontMetricsAccessor
import com.jetbrains.JBR
import com.jetbrains.codeWithMe.model.CharacterAdvances
import com.jetbrains.codeWithMe.model.FontMetrics
import com.jetbrains.codeWithMe.model.FontMetricsKey
import com.jetbrains.codeWithMe.model.FontType
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteTextRenderingProperties
import com.jetbrains.rd.platform.codeWithMe.lux.fractionalMetricsAwtHint
import com.jetbrains.rd.platform.codeWithMe.lux.fractionalMetricsEnabled
import com.jetbrains.rd.platform.codeWithMe.lux.textAntiAliasingHintToLx
import com.jetbrains.rd.platform.codeWithMe.lux.toAwtHint
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.ui.addDisplayChangeListener
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.geom.AffineTransform
import javax.swing.SwingUtilities
import javax.swing.UIManager
import sun.java2d.SunGraphicsEnvironment

private val logger = logger<ThinClientFontMetricsReporter>()

/**
 * Until initialize has filled monitorScales, getTextRenderingProperties loops over an empty list
 * and captures no metrics.
 */
class ThinClientFontMetricsReporter : ThinClientFontMetricsReporterBase {

  // One accessor serves both lookups: building the metrics object for a font and render context,
  // and reading single code-point widths from it.
  private val fontMetricsAccessor: FontMetricsAccessor = JBR.getFontMetricsAccessor()
  // The cast runs at construction and throws ClassCastException if the local graphics environment
  // is of another type.
  private val graphicsEnvironment: SunGraphicsEnvironment =
    GraphicsEnvironment.getLocalGraphicsEnvironment() as SunGraphicsEnvironment
  // Held as a reactive property so initialize can advise it and recompute every metric when the
  // screen set changes. It stays distinct and ascending: screens at 2.0, 1.0 and 2.0 store [1.0,
  // 2.0].
  private val monitorScales = Property<List<Double>>(emptyList())
  // Keys whose metrics the session already holds. updateFontMetrics replaces the contents and
  // sendMetricsIfNotYet adds to them, so no key is measured twice between full updates.
  private val sentMetricsKeys = mutableSetOf<FontMetricsKey>()
  // Keys waiting for the next queued send. An empty set means no send is queued, which
  // onMisSizedTextRendering relies on.
  private val scheduledMetricsKeys = mutableSetOf<FontMetricsKey>()

  private fun updateMonitorScales() {
    val screenDevices = graphicsEnvironment.screenDevices
    // Only the horizontal scale is read, and later transforms use it for both axes.
    val scales = screenDevices.map { it.defaultConfiguration.defaultTransform.scaleX }
    monitorScales.value = scales.distinct().sorted()
  }

  // Rounds 110% of the base size to a whole number. For example, 13f becomes 14.3f, which
  // Math.round turns into 14 and then 14f.
  private fun aiPanelDefaultFontSize(baseUiFontSize: Float) =
    Math.round(baseUiFontSize * 1.1f).toFloat()

  // For a base of 13f this yields (14, PLAIN), (13, BOLD), (13, PLAIN), (12, PLAIN), (11, PLAIN)
  // and (9, PLAIN). Each pair is measured at every monitor scale.
  private fun typicallyUsedFontVariants(baseUiFontSize: Float) =
    listOf(
      // AI Panel default font size
      aiPanelDefaultFontSize(baseUiFontSize) to Font.PLAIN,
      baseUiFontSize to Font.BOLD,
      baseUiFontSize to Font.PLAIN,
      (baseUiFontSize - 1) to Font.PLAIN,
      (baseUiFontSize - 2) to Font.PLAIN,
      (baseUiFontSize - 4) to Font.PLAIN,
    )

  // Measures one font under one transform and hint pair. It returns the key describing those
  // inputs together with the widths, so the receiver can match widths to the exact rendering
  // setup.
  private fun captureMetrics(
    fontType: FontType,
    font: Font,
    fontStyle: Int,
    fontSize: Float,
    transform: AffineTransform,
    antialiasingHint: Any,
    fractionalMetricsHint: Any
  ): FontMetrics {
    // Both metric lookups below share this context, so the ASCII and CJK widths come from the same
    // scale and hints.
    val fontRenderContext = FontRenderContext(transform, antialiasingHint, fractionalMetricsHint)

    val metrics = fontMetricsAccessor.getMetrics(font, fontRenderContext)

    // code points 0 until 128
    val advanceBlock = FloatArray(128) {
      // The array index is the code point, so advanceBlock[65] holds the width of 'A'.
      fontMetricsAccessor.codePointWidth(metrics, it)
    }

    // Editor text is measured together with its fallback fonts
    val fontToUse = if (fontType == FontType.Editor) {
      UIUtil.getFontWithFallback(font)
    } else {
      font
    }

    // For UI and monospaced fonts this is the same font again, so their CJK widths come from the
    // font without fallbacks.
    val fallbackFontMetrics = fontMetricsAccessor.getMetrics(fontToUse, fontRenderContext)
    // U+4E00 is a CJK unified ideograph, used as the full-width sample.
    val cjkFullCharCodePoint = 0x4E00
    val cjkFullCharAdvance = fontMetricsAccessor.codePointWidth(fallbackFontMetrics, cjkFullCharCodePoint)

    // U+FF71 is a halfwidth katakana letter, used as the half-width sample.
    val cjkHalfCharCodePoint = 0xFF71
    val cjkHalfCharAdvance = fontMetricsAccessor.codePointWidth(fallbackFontMetrics, cjkHalfCharCodePoint)

    // The scale in the key comes from the transform as a Float. This matches how
    // onMisSizedTextRendering and sendMetricsIfNotYet build and rebuild keys.
    return FontMetrics(
      FontMetricsKey(
        fontType = fontType,
        style = fontStyle,
        fontSize = fontSize,
        monitorScale = transform.scaleX.toFloat(),
        antiAliasing = textAntiAliasingHintToLx(antialiasingHint),
        fractionalMetrics = fractionalMetricsEnabled(fractionalMetricsHint)
      ),
      CharacterAdvances(
        advanceBlock,
        cjkFullCharAdvance,
        cjkHalfCharAdvance
      )
    )
  }

  // Gathers the current hints and builds the UI, editor and monospaced metric lists. Each list is
  // non-empty only when its font matches a fixed name.
  private fun getTextRenderingProperties(): RemoteTextRenderingProperties {
    val seed = 134960108761538L.toInt()
    // Passing true selects the editor scope and false the UI scope.
    val editorAntialiasingHint = AntialiasingType.getKeyForCurrentScope(true)
    val editorFractionalMetricsHint = UISettings.editorFractionalMetricsHint
    val uiAntialiasingHint = AntialiasingType.getKeyForCurrentScope(false)
    val uiFractionalMetricsHint = AppUIUtil.getAdjustedFractionalMetricsValue()
    val monitorScales = monitorScales.value

    // The !! operators throw if either antialiasing key is null. Once they pass, both values are
    // treated as non-null for the rest of the method.
    logger.info(decrypt(648601863, 648582272, seed) + textAntiAliasingHintToLx(uiAntialiasingHint!!) +
                decrypt(648601856, 648586459, seed) + fractionalMetricsEnabled(uiFractionalMetricsHint) +
                decrypt(648601857, -648591442, seed) + textAntiAliasingHintToLx(editorAntialiasingHint!!) +
                decrypt(648601858, -648591345, seed) + fractionalMetricsEnabled(editorFractionalMetricsHint) +
                decrypt(648601859, 648577187, seed) + monitorScales)

    val uiFont = UIManager.getFont(decrypt(648601868, -648581898, seed))

    // Returns one entry per monitor scale, plus the extra hint combinations below. With two scales
    // and an editor font whose antialiasing and fractional settings both differ from the UI's, it
    // returns six entries.
    fun captureMetricsForScales(
      fontType: FontType,
      font: Font,
      fontStyle: Int,
      fontSize: Float
    ): List<FontMetrics> {
      val metricsList = mutableListOf<FontMetrics>()

      // An empty scale list gives an empty result.
      for (monitorScale in monitorScales) {
        val transform = AffineTransform.getScaleInstance(monitorScale, monitorScale)

        metricsList += captureMetrics(
          fontType = fontType,
          font = font,
          fontStyle = fontStyle,
          fontSize = fontSize,
          transform = transform,
          antialiasingHint = if (fontType == FontType.Editor) editorAntialiasingHint else uiAntialiasingHint,
          fractionalMetricsHint = if (fontType == FontType.Editor) editorFractionalMetricsHint else uiFractionalMetricsHint
        )

        // Also capture the hint combinations in which UI and editor settings differ
        if (fontType != FontType.Monospaced && editorFractionalMetricsHint != uiFractionalMetricsHint) {
          // For UI fonts this adds the editor's fractional setting with UI antialiasing. For
          // editor fonts it adds the complete UI hint pair.
          metricsList += captureMetrics(
            fontType = fontType,
            font = font,
            fontStyle = fontStyle,
            fontSize = fontSize,
            transform = transform,
            antialiasingHint = uiAntialiasingHint,
            fractionalMetricsHint = if (fontType == FontType.Editor) uiFractionalMetricsHint else editorFractionalMetricsHint
          )
        } else if (fontType == FontType.Editor && editorAntialiasingHint != uiAntialiasingHint) {
          // This branch runs only for editor fonts whose fractional hints match, so the UI pair
          // differs from the first entry only in antialiasing.
          metricsList += captureMetrics(
            fontType = fontType,
            font = font,
            fontStyle = fontStyle,
            fontSize = fontSize,
            transform = transform,
            antialiasingHint = uiAntialiasingHint,
            fractionalMetricsHint = if (fontType == FontType.Editor) uiFractionalMetricsHint else editorFractionalMetricsHint
          )
        }

        // This can run after the first branch. When both hints differ, it adds UI antialiasing
        // with editor fractional metrics, giving an editor font three entries per scale.
        if (fontType == FontType.Editor && editorAntialiasingHint != uiAntialiasingHint && editorFractionalMetricsHint != uiFractionalMetricsHint) {
          metricsList += captureMetrics(
            fontType = fontType,
            font = font,
            fontStyle = fontStyle,
            fontSize = fontSize,
            transform = transform,
            antialiasingHint = uiAntialiasingHint,
            fractionalMetricsHint = editorFractionalMetricsHint
          )
        }
      }

      return metricsList
    }

    // Any other UI font name produces no UI metrics and only a log line.
    val uiFontMetrics: List<FontMetrics> = if (uiFont.name == decrypt(648601869, 648579321, seed)) {
      with(uiFont) {
        // The sizes derive from the UI font's own fractional size. Each pair then becomes a
        // derived font in that style.
        typicallyUsedFontVariants(size2D)
      }.flatMap { (fontSize, fontStyle) ->
        captureMetricsForScales(
          fontType = FontType.UI,
          font = uiFont.deriveFont(fontStyle, fontSize),
          fontStyle = fontStyle,
          fontSize = fontSize
        )
      }.also {
        // Logs only the distinct sizes, since bold and plain share one size.
        val uiSizes = it.map { m -> m.key.fontSize }.distinct()
        logger.info(decrypt(648601870, 648583193, seed) + uiFont.name + decrypt(648601871, -648591568, seed) + uiSizes)
      }
    } else {
      logger.info(decrypt(648601864, 648608342, seed))
      emptyList()
    }

    val editorFontPreferences = EditorColorsManager.getInstance().globalScheme.fontPreferences
    val editorFontName = editorFontPreferences.fontFamily

    // Editor metrics are built only when the scheme's family matches this name.
    val editorFontMetrics: List<FontMetrics> = if (editorFontName == decrypt(648601867, 648597204, seed)) {
      val editorFontSize = editorFontPreferences.getSize2D(editorFontName)
      val uiSize = uiFont.size2D
      // The set removes duplicates. An editor size of 13 with a UI size of 13 gives {13, 14}, so
      // only two sizes are measured.
      val editorFontSizes = setOf(editorFontSize, uiSize, aiPanelDefaultFontSize(uiSize))

      val regularSubFamily = editorFontPreferences.regularSubFamily
      val boldSubFamily = editorFontPreferences.boldSubFamily
      // Styles 0 to 3 are the AWT values PLAIN, BOLD, ITALIC and BOLD|ITALIC. Each size therefore
      // gets four fonts, each measured at every scale.
      editorFontSizes.flatMap { realEditorFontSize ->
        (0..3).flatMap { style ->
          val fontSubsNoSlant = FontFamilyService.getFont(
            editorFontName,
            regularSubFamily,
            boldSubFamily,
            style,
            realEditorFontSize)
          captureMetricsForScales(FontType.Editor, fontSubsNoSlant, style, realEditorFontSize)
        }
      }.also {
        logger.info(decrypt(648601877, -648598977, seed) + editorFontName + decrypt(648601878, 648595735, seed) + editorFontSizes)
      }
    } else {
      logger.info(decrypt(648601879, -648577515, seed))
      emptyList()
    }

    val monospacedFont = UIManager.getFont(decrypt(648601872, -648584277, seed))
    val monospacedFontSize = monospacedFont.size2D
    // Only the plain style at the font's own size is measured, and no extra hint combinations are
    // added for this type.
    val monospacedFontMetrics: List<FontMetrics> = if (monospacedFont.name == decrypt(648601873, 648604754, seed)) {
      val metrics = captureMetricsForScales(
        fontType = FontType.Monospaced,
        font = monospacedFont,
        fontStyle = Font.PLAIN,
        fontSize = monospacedFontSize
      )

      logger.info(decrypt(648601874, -648584649, seed) + monospacedFontSize)
      metrics
    } else {
      logger.info(decrypt(648601875, -648590484, seed))
      emptyList()
    }

    // The hint pairs report the UI and editor settings. The metrics list runs in order: UI, then
    // editor, then monospaced.
    return RemoteTextRenderingProperties(
      textAntiAliasingHintToLx(uiAntialiasingHint),
      fractionalMetricsEnabled(uiFractionalMetricsHint),
      textAntiAliasingHintToLx(editorAntialiasingHint),
      fractionalMetricsEnabled(editorFractionalMetricsHint),
      uiFontMetrics + editorFontMetrics + monospacedFontMetrics,
    )
  }

  // The order matters: scales are filled before the advise, and every listener ends with the
  // lifetime through the nested disposable.
  override fun initialize(lifetime: Lifetime, session: RemoteControlSession) {
    val seed = 69270233466885L.toInt()
    val disposable = lifetime.createNestedDisposable()

    addDisplayChangeListener(lifetime) {
      // Rescanning happens on the UI thread, which applies the new scale list and its advise
      // there.
      UIUtil.invokeLaterIfNeeded { updateMonitorScales() }
    }
    updateMonitorScales()

    monitorScales.advise(lifetime) {
      updateFontMetrics(session)
    }

    // Disposing the nested disposable closes this connection, which removes both subscriptions.
    val connection = application.messageBus.connect(disposable)

    connection.subscribe(LafManagerListener.TOPIC, LafManagerListener {
      updateFontMetrics(session)
    })

    connection.subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
      updateFontMetrics(session)
    })

    // Any change to either registry value triggers a full recompute, whatever the new value is.
    val anyUpdateRegistry = Registry.get(decrypt(-1000908577, 1000923695, seed))
    anyUpdateRegistry.addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        updateFontMetrics(session)
      }
    }, disposable)

    val frameRegistry = Registry.get(decrypt(-1000908578, 1000922322, seed))
    frameRegistry.addListener(object : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        updateFontMetrics(session)
      }
    }, disposable)
  }

  // Runs only when a registry flag is on, which defaults to false. It maps the graphics font's
  // family to a type, ignores unknown families, and queues the key built from the graphics state
  // for a batched send.
  override fun onMisSizedTextRendering(session: RemoteControlSession, g: Graphics2D) {
    val seed = 792516167340L.toInt()
    val specificRegistry = Registry.`is`(decrypt(2052757109, 2052773615, seed), false)
    if (!specificRegistry) return

    val font = g.font
    val family = font.family ?: return
    val fontType = when (family) {
      decrypt(2052757066, -2052782145, seed) -> FontType.UI
      decrypt(2052757067, 2052779451, seed) -> FontType.Monospaced
      decrypt(2052757064, -2052770700, seed) -> FontType.Editor
      else -> return
    }

    val style = font.style
    val fontSize = font.size2D
    // The scale comes from the device's default transform, the same source updateMonitorScales
    // uses, so keys line up with the published ones.
    val monitorScale = g.deviceConfiguration.defaultTransform.scaleX.toFloat()
    val antiAliasing = textAntiAliasingHintToLx(g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING))
    val fractionalMetrics = fractionalMetricsEnabled(g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS))

    val key = FontMetricsKey(fontType, style, fontSize, monitorScale, antiAliasing, fractionalMetrics)

    // This check is read before adding, so only the first new key of a batch queues a send. Keys
    // A, B, A arriving before the queue runs give {A, B} and one invokeLater.
    val shouldSchedule = scheduledMetricsKeys.isEmpty()
    val added = scheduledMetricsKeys.add(key)
    if (added) {
      // Keys collected until the scheduled send runs are sent together
      if (shouldSchedule) {
        SwingUtilities.invokeLater {
          // Clearing after the send lets the next new key start a fresh batch.
          sendMetricsIfNotYet(session, scheduledMetricsKeys)
          scheduledMetricsKeys.clear()
        }
      }
    }
  }

  // Measures each key not yet sent and fires all of them in one event. Keys already in
  // sentMetricsKeys are logged at debug level and skipped.
  private fun sendMetricsIfNotYet(session: RemoteControlSession, keys: Collection<FontMetricsKey>) {
    val seed = 122521018959868L.toInt()
    val supplemental = mutableListOf<FontMetrics>()

    for (key in keys) {
      // The add both tests and marks the key, so a duplicate within the same batch is measured
      // only once.
      if (!sentMetricsKeys.add(key)) {
        logger.debug { decrypt(1513068306, 1513072711, seed) + key + decrypt(1513068307, 1513088914, seed) }
        continue
      }
      // Each font is rebuilt from current settings using the key's style and size. Editor fonts
      // always use one fixed family name with the scheme's subfamilies.
      val font = when (key.fontType) {
        FontType.UI -> {
          val uiFont = UIManager.getFont(decrypt(1513068319, 1513086818, seed))
          uiFont.deriveFont(key.style, key.fontSize)
        }

        FontType.Editor -> {
          val fontPreferences =
            EditorColorsManager.getInstance().globalScheme.fontPreferences

          FontFamilyService.getFont(
            decrypt(1513068312, -1513081564, seed),
            fontPreferences.regularSubFamily,
            fontPreferences.boldSubFamily,
            key.style,
            key.fontSize
          )
        }

        FontType.Monospaced -> {
          val monospacedFont = UIManager.getFont(decrypt(1513068316, -1513086349, seed))
          monospacedFont.deriveFont(key.style, key.fontSize)
        }
      }

      // These lines reverse the key's conversions: the Float scale becomes a uniform transform,
      // and the stored hint values go back to AWT hints.
      val transform = AffineTransform.getScaleInstance(
        key.monitorScale.toDouble(),
        key.monitorScale.toDouble(),
      )
      val antiAliasing = toAwtHint(key.antiAliasing)
      val fractionalMetrics = fractionalMetricsAwtHint(key.fractionalMetrics)
      val metrics = captureMetrics(
        key.fontType,
        font,
        key.style,
        key.fontSize,
        transform,
        antiAliasing,
        fractionalMetrics
      )
      logger.info(decrypt(1513068317, 1513064089, seed) + key)
      supplemental += metrics
    }

    // An event fires only when at least one key was new.
    if (supplemental.isNotEmpty()) {
      session.additionalFontMetrics.fire(supplemental)
    }
  }

  // Does nothing unless its registry flag is on, which defaults to false. Otherwise it publishes
  // the full properties and resets the sent keys to exactly those just published, so on-demand
  // sends skip them.
  private fun updateFontMetrics(session: RemoteControlSession) {
    val seed = 72848476205993L.toInt()
    if (Registry.`is`(decrypt(-1535876283, -1535885418, seed), false)) {
      val textRenderingProperties = getTextRenderingProperties()
      session.textRenderingProperties.set(textRenderingProperties)
      // Clear cache so we re-report updated fonts
      sentMetricsKeys.clear()
      sentMetricsKeys.addAll(
        textRenderingProperties.fontMetrics.map { metrics ->
          metrics.key
        }
      )
    }
  }

  companion object {
    // Masked string table: two length-prefixed chunk sequences, each masked with its own seed
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(45).also { strings ->
      val count = readChunks("", 'F'.code, 43, strings, 0)
      readChunks("", 2, 96, strings, count)
    }
    /**
     * A lazy cache parallel to encryptedStrings. Each slot is filled on first lookup by decrypt.
     */
    private val decryptedStrings = arrayOfNulls<String>(45)

    /**
     * Reads the first chunk using firstLength characters. Each later chunk's length is the
     * character code just before it. Chunks go into consecutive slots from start, and the return
     * value is the next free slot, which the second call uses as its start.
     */
    private fun readChunks(data: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        into[count++] = unmaskChunk(data.substring(position, position + length), seed)
        position += length
        if (position >= data.length) return count
        length = data[position].code
        position++
      }
    }

    /**
     * XORs each character with the seed combined with one of seven masks, chosen by position
     * modulo 7. The result is interned.
     */
    private fun unmaskChunk(chunk: String, seed: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        val mask = when (index % 7) {
          0 -> 50
          1 -> 74
          2 -> 14
          3 -> 115
          4 -> 1
          5 -> 96
          else -> 65
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Resolves a table entry from the call-site constants and caches the result
    private fun decrypt(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits form the slot index, which must fall inside the 45-entry table or the
      // lookup throws.
      val index = (id xor seed xor 0xffff90c6.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first character selects an offset from the lookup table below.
        val offset = firstCharOffset(chars[0].code and 0xff)
        val mixedKey = key xor seed
        // Both masks are one byte of the combined key minus the offset, wrapped into 0..255. For
        // example, a byte of 10 with an offset of 46 gives -36, which becomes 220.
        var evenMask = (mixedKey and 0xff) - offset
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixedKey and 0xffff) ushr 8) - offset
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions use separate masks. After each character, its mask is rotated
        // right by three bits within a byte and XORed with the decoded character, so each output
        // depends on every earlier same-parity character.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The result is cached, so repeat calls with the same index return the stored string
        // without recomputing.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * Maps byte values 0 to 254 to fixed offsets, and any other value, including 255, to 7.
     */
    private fun firstCharOffset(code: Int): Int = when (code) {
      0 -> 46; 1 -> 180; 2 -> 102; 3 -> 239; 4 -> 47; 5 -> 186; 6 -> 110; 7 -> 119
      8 -> 164; 9 -> 59; 10 -> 34; 11 -> 182; 12 -> 199; 13 -> 209; 14 -> 61; 15 -> 95
      16 -> 211; 17 -> 118; 18 -> 107; 19 -> 93; 20 -> 163; 21 -> 124; 22 -> 3; 23 -> 175
      24 -> 193; 25 -> 44; 26 -> 177; 27 -> 92; 28 -> 63; 29 -> 74; 30 -> 72; 31 -> 83
      32 -> 89; 33 -> 141; 34 -> 152; 35 -> 245; 36 -> 99; 37 -> 31; 38 -> 27; 39 -> 254
      40 -> 140; 41 -> 78; 42 -> 80; 43 -> 204; 44 -> 104; 45 -> 113; 46 -> 117; 47 -> 66
      48 -> 138; 49 -> 143; 50 -> 14; 51 -> 16; 52 -> 4; 53 -> 77; 54 -> 191; 55 -> 6
      56 -> 183; 57 -> 148; 58 -> 39; 59 -> 244; 60 -> 55; 61 -> 42; 62 -> 130; 63 -> 135
      64 -> 2; 65 -> 227; 66 -> 88; 67 -> 73; 68 -> 220; 69 -> 147; 70 -> 144; 71 -> 49
      72 -> 176; 73 -> 208; 74 -> 1; 75 -> 33; 76 -> 64; 77 -> 5; 78 -> 184; 79 -> 238
      80 -> 203; 81 -> 251; 82 -> 41; 83 -> 45; 84 -> 237; 85 -> 137; 86 -> 86; 87 -> 105
      88 -> 17; 89 -> 224; 90 -> 221; 91 -> 188; 92 -> 249; 93 -> 214; 94 -> 219; 95 -> 13
      96 -> 166; 97 -> 169; 98 -> 151; 99 -> 11; 100 -> 179; 101 -> 53; 102 -> 234; 103 -> 10
      104 -> 253; 105 -> 127; 106 -> 212; 107 -> 134; 108 -> 12; 109 -> 187; 110 -> 194; 111 -> 87
      112 -> 129; 113 -> 189; 114 -> 65; 115 -> 174; 116 -> 241; 117 -> 216; 118 -> 76; 119 -> 126
      120 -> 23; 121 -> 255; 122 -> 232; 123 -> 122; 124 -> 24; 125 -> 185; 126 -> 62; 127 -> 32
      128 -> 98; 129 -> 229; 130 -> 201; 131 -> 100; 132 -> 165; 133 -> 243; 134 -> 226; 135 -> 133
      136 -> 30; 137 -> 116; 138 -> 157; 139 -> 215; 140 -> 81; 141 -> 142; 142 -> 132; 143 -> 114
      144 -> 28; 145 -> 161; 146 -> 37; 147 -> 26; 148 -> 198; 149 -> 210; 150 -> 128; 151 -> 149
      152 -> 123; 153 -> 85; 154 -> 248; 155 -> 38; 156 -> 29; 157 -> 18; 158 -> 108; 159 -> 246
      160 -> 156; 161 -> 43; 162 -> 247; 163 -> 20; 164 -> 213; 165 -> 225; 166 -> 112; 167 -> 200
      168 -> 109; 169 -> 196; 170 -> 222; 171 -> 190; 172 -> 167; 173 -> 178; 174 -> 173; 175 -> 115
      176 -> 230; 177 -> 25; 178 -> 67; 179 -> 197; 180 -> 70; 181 -> 19; 182 -> 103; 183 -> 160
      184 -> 235; 185 -> 56; 186 -> 40; 187 -> 69; 188 -> 250; 189 -> 206; 190 -> 252; 191 -> 139
      192 -> 195; 193 -> 51; 194 -> 168; 195 -> 236; 196 -> 228; 197 -> 50; 198 -> 158; 199 -> 170
      200 -> 22; 201 -> 75; 202 -> 57; 203 -> 9; 204 -> 97; 205 -> 153; 206 -> 96; 207 -> 84
      208 -> 202; 209 -> 171; 210 -> 101; 211 -> 154; 212 -> 131; 213 -> 159; 214 -> 155; 215 -> 231
      216 -> 90; 217 -> 94; 218 -> 205; 219 -> 0; 220 -> 150; 221 -> 71; 222 -> 54; 223 -> 68
      224 -> 48; 225 -> 106; 226 -> 172; 227 -> 240; 228 -> 145; 229 -> 79; 230 -> 136; 231 -> 36
      232 -> 60; 233 -> 233; 234 -> 192; 235 -> 181; 236 -> 111; 237 -> 58; 238 -> 21; 239 -> 35
      240 -> 52; 241 -> 15; 242 -> 162; 243 -> 8; 244 -> 242; 245 -> 125; 246 -> 146; 247 -> 91
      248 -> 217; 249 -> 121; 250 -> 120; 251 -> 223; 252 -> 207; 253 -> 82; 254 -> 218
      else -> 7
    }
  }
}
