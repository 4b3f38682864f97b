/*
 * Supplies quick documentation for one editor position by asking the backend, through the rd
 * protocol model, to start a quick-doc session for the editor id and offset, then turning the
 * returned description HTML into highlighted HTML. A session and element info can be passed in, as
 * resolveLink does for a followed link; otherwise the session is requested lazily, at most once
 * per instance. Every backend call runs under lifetime, which is the given lifetime or the
 * provider's next one. Once that lifetime has ended, no new session is returned, so nothing new is
 * shown.
 */
package com.jetbrains.thinclient.quickDoc

import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.LinkResolveResult
import com.intellij.platform.backend.presentation.TargetPresentation
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.QuickDocSession
import com.jetbrains.rd.ide.model.SessionRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.ui.RichTextHtmlUtils
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Targets built by resolveLink pass on their parent's lifetime and session, so links are followed
 * inside the same backend session.
 */
class ThinClientDocumentationTarget(
  private val provider: ThinClientEditorDocumentationTargetProvider,
  private val editorId: TextControlId,
  private val offset: Int,
  private val initialLifetime: Lifetime? = null,
  private val initialSession: QuickDocSession? = null,
  private val initialElementInfo: QuickDocElementInfo? = null,
) : DocumentationTarget, Pointer<ThinClientDocumentationTarget> {

  private val scope = CoroutineScope(Dispatchers.IO)
  /**
   * Lazy, so the provider is asked for a lifetime only when none was given, and the same lifetime
   * is reused on every access.
   */
  private val newLifetime: Lifetime by lazy { provider.nextLifetime }
  /**
   * With LAZY start, the request is sent only on the first await, and the Deferred keeps its
   * result, so later awaits share one session; it is never started when initialSession is given.
   */
  private val quickDocSessionAsync: Deferred<QuickDocSession> = scope.async(start = CoroutineStart.LAZY) {
    val request = SessionRequest(editorId, offset)
    val model = provider.project.frontendProjectSession.protocolModel.quickDocHostModel
    model.startQuickDocSession.startSuspending(lifetime, request)
  }

  val lifetime: Lifetime
    get() = initialLifetime ?: newLifetime

  override fun createPointer(): ThinClientDocumentationTarget = this
  override fun dereference(): ThinClientDocumentationTarget = this

  /**
   * The lifetime check comes first, so even a session passed in is withheld once the lifetime has
   * ended.
   */
  private suspend fun tryGetOrCreateQuickDocSession(): QuickDocSession? {
    if (lifetime.isNotAlive) {
      return null
    }
    if (initialSession != null) {
      return initialSession
    }
    // Suspends until the backend answers; a failed request is rethrown from await.
    return quickDocSessionAsync.await()
  }

  /**
   * Info passed in takes precedence over the session's initial info and is returned without
   * checking the lifetime.
   */
  private suspend fun tryGetOrCreateQuickDocElementInfo(): QuickDocElementInfo? {
    if (initialElementInfo != null) {
      return initialElementInfo
    }
    return tryGetOrCreateQuickDocSession()?.initialInfo
  }

  /**
   * The presentation title is a bundle message whose key is read from the string table below.
   */
  override fun computePresentation(): TargetPresentation {
    return TargetPresentation
      .builder(PlatformFrontendSplitBundle.message(decodeString(1783600560 + 33454, -1783600560 - 33971, 107002303905064L.toInt())))
      .presentation()
  }

  /**
   * Each missing step (no info, no description, or no highlighted result) ends the computation
   * with null instead of a document.
   */
  override fun computeDocumentation(): DocumentationResult {
    return DocumentationResult.asyncDocumentation {
      val info = tryGetOrCreateQuickDocElementInfo() ?: return@asyncDocumentation null
      val descriptionHtml = info.descriptionHtml ?: return@asyncDocumentation null
      val html = RichTextHtmlUtils.highlightAttributedParts(descriptionHtml) ?: return@asyncDocumentation null
      DocumentationResult.documentation(html)
    }
  }

  /**
   * Returns null when no session is available; otherwise fetches the linked element's info in the
   * same session and wraps it in a new target for the same editor and offset.
   */
  suspend fun resolveLink(url: String): LinkResolveResult? {
    val session = tryGetOrCreateQuickDocSession() ?: return null
    val elementInfo = session.fetchInfoByLink.startSuspending(lifetime, url)

    return LinkResolveResult.resolvedTarget(
      ThinClientDocumentationTarget(provider, editorId, offset, lifetime, session, elementInfo)
    )
  }

  companion object {
    /**
     * Seven values, used by init at index j % 7.
     */
    private val SEGMENT_KEY = intArrayOf(64, 73, 2, 107, 47, 81, 73)

    /**
     * 256 entries, so decodeString can index it with any character code masked by 0xff.
     */
    private val SLOT_KEY = intArrayOf(
      138, 64, 126, 236, 129, 193, 112, 78, 188, 142,
      211, 204, 124, 162, 118, 58, 4, 85, 35, 59,
      201, 181, 172, 130, 177, 219, 93, 168, 217, 161,
      235, 97, 187, 198, 210, 240, 218, 96, 182, 45,
      251, 203, 176, 15, 106, 34, 26, 165, 79, 185,
      135, 71, 128, 179, 104, 102, 248, 180, 56, 16,
      146, 133, 174, 87, 69, 141, 50, 205, 60, 12,
      127, 221, 238, 245, 154, 14, 32, 101, 194, 171,
      0, 136, 47, 72, 83, 197, 92, 233, 18, 1,
      24, 213, 200, 199, 190, 224, 13, 116, 48, 21,
      166, 148, 145, 37, 123, 98, 36, 231, 33, 243,
      52, 42, 225, 61, 54, 223, 229, 152, 75, 22,
      8, 88, 249, 6, 109, 237, 30, 255, 144, 65,
      39, 125, 147, 158, 246, 44, 134, 175, 3, 244,
      23, 31, 189, 19, 163, 114, 137, 111, 67, 167,
      241, 156, 132, 25, 155, 86, 29, 149, 232, 117,
      115, 242, 157, 108, 119, 192, 220, 81, 212, 94,
      89, 247, 17, 40, 20, 122, 191, 170, 195, 82,
      70, 207, 113, 160, 90, 150, 121, 66, 151, 107,
      186, 73, 76, 196, 91, 227, 103, 28, 63, 250,
      10, 100, 164, 230, 169, 80, 41, 153, 84, 27,
      239, 226, 43, 253, 173, 11, 110, 7, 215, 46,
      202, 184, 5, 234, 216, 55, 209, 222, 139, 228,
      38, 143, 95, 120, 131, 74, 206, 49, 140, 62,
      99, 214, 53, 178, 183, 68, 208, 51, 105, 9,
      57, 254, 77, 252, 2, 159,
    )

    /**
     * Both arrays hold six entries; decodedStrings caches results by the same slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Encoded string table: length-prefixed segments, each XOR-ed with a per-block base and a 7-byte key.
    init {
      val strings = arrayOfNulls<String>(6)
      var count = 0
      var data = ""
      var base = 109
      var segmentLength = 8
      var position = -1
      var lastBlock = false
      while (true) {
        position++
        val segment = data.substring(position, position + segmentLength).toCharArray()
        for (j in segment.indices) {
          segment[j] = (segment[j].code xor (base xor SEGMENT_KEY[j % 7])).toChar()
        }
        strings[count++] = String(segment).intern()
        position += segmentLength
        if (position < data.length) {
          segmentLength = data[position].code
          continue
        }
        // Two blocks are read: when the first is used up, the state resets with a new base and
        // segment length, and lastBlock stops the loop after the second.
        if (lastBlock) break
        data = ""
        base = 11
        segmentLength = 17
    position = -1
        lastBlock = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(6)
    }

    // Decodes and caches an entry of the encoded string table.
    private fun decodeString(index: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the tables have six entries, so callers must pass
      // arguments that combine to a slot from 0 to 5.
      val slot = (index xor salt xor 0x6575) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val key = SLOT_KEY[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Subtraction can go negative and is wrapped into 0..255; for example, a low byte of 10 and
      // a key of 30 give -20, then 236.
      var evenKey = (mixed and 0xff) - key
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - key
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and mixed with the character just decoded;
          // for example, 8 rotates to 1 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls for the same slot return this cached string without decoding again.
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
