/*
 * Serves a CEF resource request by forwarding it over an rd protocol model and streaming the
 * answer back to the browser. processRequest starts the remote resourceRequest task and, once it
 * succeeds, stores the response model and resumes CEF; getResponseHeaders then copies that model
 * into the CefResponse. readResponse drains a fixed-size ByteBuffer and, when it is empty, asks
 * the model for the next chunk, resuming CEF when the chunk arrives; a chunk shorter than the
 * buffer marks the end. Both remote calls are tied to one lifetime that cancel terminates, and
 * their results are handled on the supplied scheduler. Log texts and the registry key come from a
 * companion string table read through decode.
 */
package com.jetbrains.thinclient.cef

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.RdCefBrowser
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefResourceRequest
import com.jetbrains.rd.ide.model.RdCefResponse
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.string.printToString
import org.cef.callback.CefCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.nio.ByteBuffer

private val LOG = Logger.getInstance(FrontendCefResourceHandler::class.java)

/**
 * browserId and requestId appear only in the debug log prefix; frame may be null and is passed
 * unchanged into the request model.
 */
class FrontendCefResourceHandler(
  private val browserId: Int,
  private val model: RdCefBrowser,
  private val frame: RdCefFrame?,
  private val requestId: Long,
  private val callbackScheduler: IScheduler
) : CefResourceHandler {
  // Both startAndAdviseOn calls run under this lifetime, so terminating it in cancel detaches any
  // request or chunk result still pending.
  private val lifetime = LifetimeDefinition()

  // Assigned only in the success branch of processRequest; getResponseHeaders and readResponse
  // read it, so they must not run before that callback has fired, or Kotlin throws
  // UninitializedPropertyAccessException.
  private lateinit var responseModel: RdCefResponse

  // The registry value is in KiB with default 16 and min and max arguments of 1 and 1024, so the
  // buffer is 16 * 1024 = 16384 bytes by default.
  private val packetSize = Registry.intValue(
    /* key = */ decode(1267840110-(-15302).toChar().code,
                      1267840110-(-7993).toChar().code,
                      24325426999970L.toInt()),
    /* defaultValue = */ 16,
    /* min = */ 1,
    /* max = */ 1024) * 1024
  // Flipping a fresh buffer sets its limit to 0, so remaining is 0 and the first readResponse call
  // goes straight to fetching a chunk.
  private val buffer = ByteBuffer.allocate(packetSize).flip()
  // Set after each chunk arrives; once true, an emptied buffer ends the stream instead of fetching
  // again.
  private var eof = false


  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    log { decode(914606460+20443,-914606460-(-28681).toChar().code,30265719888851L.toInt()) + request }

    val resourceRequest = RdCefResourceRequest(request.toModel(), frame)
    // The callback runs on callbackScheduler, not on the thread that called processRequest.
    model.resourceRequest.startAndAdviseOn(lifetime, callbackScheduler, resourceRequest) { result ->
      when (result) {
        is RdTaskResult.Success -> {
          responseModel = result.value
          log { decode(-668063790-(-14128),668063790-15680,29502798421383L.toInt()) + responseModel.printToString() }
          // A negative status is treated as failure: the request is cancelled rather than resumed.
          if(responseModel.status < 0) {
            callback.cancel()
          }
          else {
            callback.Continue()
          }
        }
        is RdTaskResult.Cancelled -> {
          log { decode(-805818360-16158,805818360+(-29488).toChar().code,17739020792428L.toInt()) }
          callback.cancel()
        }
        is RdTaskResult.Fault -> {
          log { decode(-969786930+(-10612).toChar().code,969655860+(-1577).toChar().code,53481902478045L.toInt()) }
          callback.cancel()
        }
      }
    }

    // Returning true tells CEF the request is handled and that it should wait for
    // callback.Continue or cancel.
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLengthRef: IntRef, redirectUrlRef: StringRef) {
    log { decode(1622777670+18839,1622777670+7951,108751244126812L.toInt()) }
    // The numeric error code from the model is mapped back to the CEF enum value.
    response.setError(CefLoadHandler.ErrorCode.findByCode(responseModel.errorCode))
    response.setStatus(responseModel.status)
    response.setStatusText(responseModel.statusText)
    response.setMimeType(responseModel.mimeType)
    // associate keeps the last value when several headers share a name, so repeated headers
    // collapse to one entry.
    response.setHeaderMap(responseModel.headers.associate { it.name to it.value })
    responseLengthRef.set(responseModel.length)
    redirectUrlRef.set(responseModel.redirectUrl)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    // Whatever is left from the last chunk is served first; no remote call is made while bytes
    // remain.
    val remaining = buffer.remaining()
    if(remaining > 0) {
      // With 16384 buffered bytes and bytesToRead 4096, four calls of 4096 drain the buffer before
      // the next chunk is requested.
      val bytesToCopy = minOf(bytesToRead, remaining)
      buffer.get(dataOut, 0, bytesToCopy)
      bytesRead.set(bytesToCopy)

      log { decode(932694120-30165,932694120-(-19414).toChar().code,121280353849361L.toInt()) + bytesToCopy + decode(932694120-30166,-932694120+(-29801).toChar().code,121280353849361L.toInt()) }

      return true
    }

    // Zero bytes with a true return makes CEF wait for the callback; zero with false ends the
    // response.
    bytesRead.set(0)

    if(eof) {
      log { decode(1664064720-(-4187).toChar().code,1664064720-(-5665).toChar().code,67493747044263L.toInt()) }
      return false
    }

    // clear resets position to 0 and limit to capacity so the incoming chunk is written from the
    // start.
    buffer.clear()

    log { decode(-1886359440+(-4284).toChar().code,-1886359440+(-7559).toChar().code,122429929086265L.toInt()) }

    // Asks for at most one buffer's worth of bytes; the answer is copied in on callbackScheduler.
    responseModel.nextDataChunk.startAndAdviseOn(lifetime, callbackScheduler, buffer.capacity()) { result ->
      when (result) {
        is RdTaskResult.Success -> {
          buffer.put(result.value)
          // A chunk that leaves space signals the end: 5000 bytes into 16384 leaves 11384 free, so
          // eof becomes true; a full 16384-byte chunk leaves eof false and another fetch follows,
          // and an empty chunk then ends it.
          eof = buffer.hasRemaining()
          // Flip turns the written bytes into the readable range, so the next readResponse serves
          // exactly the chunk length.
          buffer.flip()

          log { decode(1813746660-23492,-1813746660-(-8648),43085298186926L.toInt()) + eof + "" }

          // Resuming makes CEF call readResponse again, which now finds remaining above zero.
          callback.Continue()
        }
        is RdTaskResult.Cancelled -> {
          log { decode(-2005371000-19267,2005371000+285,53903844945610L.toInt()) }
          callback.cancel()
        }
        is RdTaskResult.Fault -> {
          log { decode(-323480760-22323,323480760+10515,131885884259997L.toInt()) }
          callback.cancel()
        }
      }
    }

    return true
  }

  override fun cancel() {
    log { decode(-517071150-(-30415).toChar().code,-517071150-17690,129334867269419L.toInt()) }
    // Terminating the lifetime stops both pending task subscriptions, so later results do not
    // touch the callback.
    lifetime.terminate()
  }

  private fun log(messageProvider: () -> String) {
    // The message lambda is only evaluated when debug logging is on, so printToString and
    // concatenation cost nothing otherwise.
    if (!LOG.isDebugEnabled) {
      return
    }
    LOG.debug(decode(816172890+(-2370).toChar().code,816172890+(-10146).toChar().code,94690327741569L.toInt()) + browserId + decode(816172890+(-2367).toChar().code,-816303960+(-6243).toChar().code,94690327741569L.toInt()) + requestId + decode(816172890+(-2368).toChar().code,816303960-(-1925).toChar().code,94690327741569L.toInt()) + messageProvider())
  }


  companion object {
    /**
     * Holds the table entries still in packed form; decodedStrings caches each entry after its
     * first decode.
     */
    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Unpacks the encoded string table; every part after the first is preceded by its length
      val strings = arrayOfNulls<String>(31)
      var count = 0
      var source = ""
      var sourceLength = source.length
      var partLength = 5
      var offset = -1
      var key = 10
      var lastSource = false
      while (true) {
        offset++
        val chars = source.substring(offset, offset + partLength).toCharArray()
        var position = 0
        do {
          // The mask cycles over seven values by position and is combined with the current key
          // before each character is XORed.
          val mask = when (position % 7) {
            0 -> 18
            1 -> 56
            2 -> 51
            3 -> 73
            4 -> 111
            5 -> 108
            else -> 122
          }
          chars[position] = (chars[position].code xor (key xor mask)).toChar()
          position++
        } while (position < chars.size)
        // Each finished part becomes the next table entry in order.
        strings[count++] = String(chars).intern()
        offset += partLength
        if (offset < sourceLength) {
          partLength = source[offset].code
          continue
        }
        // After the first source is used up, one more pass runs with a different key and part
        // length, then the loop ends.
        if (lastSource) {
          break
        }
        source = ""
        sourceLength = source.length
        partLength = 2
        offset = -1
        key = 81
        lastSource = true
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(31)
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decode(i: Int, j: Int, k: Int): String {
      // Only the low 16 bits of i xor k xor the constant select the entry, so different argument
      // triples can reach the same index.
      val index = (i xor k xor 0xffff8294.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first character's low byte picks a seed from the table; that character is itself
        // decoded in the loop below.
        val seed = when (chars[0].code and 0xff) {
          0 -> 30
          1 -> 77
          2 -> 236
          3 -> 29
          4 -> 12
          5 -> 107
          6 -> 203
          7 -> 151
          8 -> 116
          9 -> 168
          10 -> 219
          11 -> 252
          12 -> 156
          13 -> 117
          14 -> 33
          15 -> 248
          16 -> 93
          17 -> 37
          18 -> 104
          19 -> 133
          20 -> 148
          21 -> 63
          22 -> 49
          23 -> 42
          24 -> 75
          25 -> 211
          26 -> 70
          27 -> 65
          28 -> 131
          29 -> 125
          30 -> 120
          31 -> 17
          32 -> 158
          33 -> 36
          34 -> 74
          35 -> 59
          36 -> 109
          37 -> 230
          38 -> 89
          39 -> 150
          40 -> 112
          41 -> 31
          42 -> 23
          43 -> 78
          44 -> 55
          45 -> 215
          46 -> 64
          47 -> 47
          48 -> 253
          49 -> 147
          50 -> 239
          51 -> 5
          52 -> 105
          53 -> 4
          54 -> 163
          55 -> 183
          56 -> 155
          57 -> 21
          58 -> 161
          59 -> 86
          60 -> 1
          61 -> 137
          62 -> 71
          63 -> 228
          64 -> 18
          65 -> 38
          66 -> 66
          67 -> 141
          68 -> 170
          69 -> 190
          70 -> 83
          71 -> 213
          72 -> 227
          73 -> 199
          74 -> 182
          75 -> 52
          76 -> 201
          77 -> 69
          78 -> 57
          79 -> 9
          80 -> 184
          81 -> 197
          82 -> 193
          83 -> 134
          84 -> 11
          85 -> 25
          86 -> 172
          87 -> 20
          88 -> 122
          89 -> 153
          90 -> 220
          91 -> 206
          92 -> 132
          93 -> 235
          94 -> 51
          95 -> 169
          96 -> 195
          97 -> 54
          98 -> 162
          99 -> 188
          100 -> 91
          101 -> 243
          102 -> 84
          103 -> 45
          104 -> 251
          105 -> 96
          106 -> 92
          107 -> 48
          108 -> 58
          109 -> 82
          110 -> 245
          111 -> 43
          112 -> 165
          113 -> 191
          114 -> 7
          115 -> 232
          116 -> 87
          117 -> 119
          118 -> 217
          119 -> 24
          120 -> 126
          121 -> 244
          122 -> 225
          123 -> 44
          124 -> 22
          125 -> 255
          126 -> 135
          127 -> 118
          128 -> 205
          129 -> 6
          130 -> 140
          131 -> 136
          132 -> 224
          133 -> 103
          134 -> 146
          135 -> 189
          136 -> 15
          137 -> 204
          138 -> 250
          139 -> 210
          140 -> 62
          141 -> 98
          142 -> 222
          143 -> 149
          144 -> 164
          145 -> 108
          146 -> 221
          147 -> 209
          148 -> 39
          149 -> 115
          150 -> 128
          151 -> 56
          152 -> 177
          153 -> 2
          154 -> 175
          155 -> 73
          156 -> 72
          157 -> 216
          158 -> 143
          159 -> 240
          160 -> 207
          161 -> 76
          162 -> 68
          163 -> 196
          164 -> 185
          165 -> 114
          166 -> 130
          167 -> 192
          168 -> 111
          169 -> 35
          170 -> 166
          171 -> 144
          172 -> 60
          173 -> 159
          174 -> 102
          175 -> 123
          176 -> 14
          177 -> 10
          178 -> 214
          179 -> 41
          180 -> 110
          181 -> 94
          182 -> 53
          183 -> 88
          184 -> 46
          185 -> 100
          186 -> 181
          187 -> 173
          188 -> 179
          189 -> 145
          190 -> 198
          191 -> 176
          192 -> 124
          193 -> 238
          194 -> 187
          195 -> 180
          196 -> 106
          197 -> 85
          198 -> 79
          199 -> 26
          200 -> 229
          201 -> 8
          202 -> 95
          203 -> 80
          204 -> 152
          205 -> 101
          206 -> 171
          207 -> 160
          208 -> 200
          209 -> 167
          210 -> 242
          211 -> 127
          212 -> 194
          213 -> 249
          214 -> 234
          215 -> 99
          216 -> 178
          217 -> 97
          218 -> 50
          219 -> 32
          220 -> 139
          221 -> 218
          222 -> 121
          223 -> 90
          224 -> 16
          225 -> 40
          226 -> 67
          227 -> 81
          228 -> 212
          229 -> 0
          230 -> 208
          231 -> 34
          232 -> 3
          233 -> 254
          234 -> 154
          235 -> 138
          236 -> 28
          237 -> 27
          238 -> 19
          239 -> 13
          240 -> 113
          241 -> 202
          242 -> 233
          243 -> 247
          244 -> 241
          245 -> 226
          246 -> 129
          247 -> 246
          248 -> 223
          249 -> 61
          250 -> 186
          251 -> 142
          252 -> 231
          253 -> 157
          254 -> 174
          else -> 237
        }
        val mixed = j xor k
        // The low byte of j xor k minus the seed, wrapped into 0..255: for example 16 - 40 = -24
        // becomes 232.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        // The same wrap is applied to the second byte of j xor k, giving a separate key for odd
        // positions.
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key is rotated right by three bits within one byte, then mixed with the decoded
            // character, so each output depends on all earlier ones of the same parity; 1 rotated
            // becomes 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interning and caching mean later calls with the same index return the stored string
        // without decoding again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
