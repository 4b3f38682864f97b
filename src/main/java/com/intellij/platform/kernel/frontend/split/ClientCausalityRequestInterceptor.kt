/*
 * Adds causality metadata to outgoing RPC call requests and waits on causality metadata carried by
 * call results. On the way out, a request passes through two steps. The first adds the client's
 * vector clock from the bound database context. The second adds the frontend session's last queued
 * patch-engine request. Each step either returns the request unchanged or returns a copy with one
 * extra JSON meta entry. On the way back, a clock found in the result's meta is awaited before the
 * call completes, and a timeout surfaces as `RpcCausalityTimeout`. Meta keys and log text come
 * from `decryptString`, which decodes entries prepared in `init` and caches them per index.
 */
package com.intellij.platform.kernel.frontend.split

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.platform.codeWithMe.patchEngine.PatchEngineSynchronizationData
import com.jetbrains.rdclient.client.getFrontendSessionOrNull
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rhizomedb.DbContext
import fleet.kernel.Transactor
import fleet.kernel.TimedOutWaitingForClockException
import fleet.kernel.await
import fleet.kernel.db
import fleet.kernel.rebase.getClientClock
import fleet.rpc.client.RpcCausalityTimeout
import fleet.rpc.client.RpcInterceptor
import fleet.rpc.core.RpcMessage
import fleet.util.CompressedVectorClock
import fleet.util.WithoutCausalityContextElement
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

internal object ClientCausalityRequestInterceptor : RpcInterceptor {
  /**
   * Encoded entries filled once in init; `decryptString` reads them by the index it computes.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Per-index cache of decoded results, the same size as `encryptedStrings`, so each entry is
   * decoded at most once.
   */
  private val decryptedStrings: Array<String?>

  // Splits the packed string data into its encoded parts; the first block uses key 94, the second key 84.
  init {
    val strings = arrayOfNulls<String>(10)
    var count = 0
    var source = ""
    var sourceLength = source.length
    var chunkLength = 47
    var position = -1
    var chunkKey = 94
    var secondBlock = false
    while (true) {
      position++
      val chunk = source.substring(position, position + chunkLength)
      strings[count++] = decodeChunk(chunk, chunkKey)
      position += chunkLength
      if (position < sourceLength) {
        chunkLength = source[position].code
        continue
      }
      if (secondBlock) break
      source = ""
      sourceLength = source.length
      chunkLength = 29
      position = -1
      chunkKey = 84
      secondBlock = true
    }
    encryptedStrings = strings
    decryptedStrings = arrayOfNulls(10)
  }

  private val log = KLoggers.logger(loggerNameFromSource {})
  /**
   * Both serializers are nullable, so a JSON null in meta decodes to null, and
   * `interceptCallResult` treats that like a missing entry.
   */
  private val clockSerializer = CompressedVectorClock.serializer().nullable
  private val patchEngineSerializer = PatchEngineSynchronizationData.serializer().nullable
  
  override suspend fun interceptCallRequest(request: RpcMessage.CallRequest): RpcMessage.CallRequest {
    // Each step returns either the same request or a copy with one added meta entry, so both
    // entries accumulate. `Map.plus` replaces any existing value under the same key.
    return request.withClock().withPatchEngine()
  }

  private suspend fun RpcMessage.CallRequest.withClock(): RpcMessage.CallRequest {
    // Causality is skipped when the coroutine explicitly opts out or when no `DbContext` is bound;
    // `db()` is only read after this check passes.
    if (coroutineContext[WithoutCausalityContextElement] != null || !DbContext.isBound()) {
      return this
    }
    else {
      val db = db()
      val clock = getClientClock(db)
      // Without a client clock there is nothing to attach, so the request goes out unchanged.
      return if (clock == null) {
        this
      }
      else {
        val clockJsonObject = Json.encodeToJsonElement(clockSerializer, clock.compressed())
        // `copy` keeps every other field of the request; only meta gains the compressed clock as
        // JSON.
        this.copy(
          meta = meta + (decryptString(1739745570, 1739730238, 87202460730871L.toInt()) to clockJsonObject)
        )
      }
    }
  }

  private fun RpcMessage.CallRequest.withPatchEngine(): RpcMessage.CallRequest {
    val application = ApplicationManager.getApplication()
    val session = application.getFrontendSessionOrNull()
    // A missing or disposed frontend session means no patch-engine state is attached.
    if (session == null || session.isDisposed) return this
    
    val frontendAsyncRequestExecutor = FrontendAsyncRequestExecutor.getInstance(session)
    val lastQueuedRequest = frontendAsyncRequestExecutor.lastQueuedRequest
    // The code treats -1 as "nothing queued" and adds no entry in that case; any other value, for
    // example 42, becomes `PatchEngineSynchronizationData(42)` in meta.
    if (lastQueuedRequest == -1L) return this

    val patchEngineState = PatchEngineSynchronizationData(lastQueuedRequest)
    val patchEngineStateElement = Json.encodeToJsonElement(patchEngineSerializer, patchEngineState)
    return copy(
      meta = meta + (decryptString(-164489378, 164488380, 79568399661966L.toInt()) to patchEngineStateElement)
    )
  }

  override suspend fun interceptCallResult(displayName: String, result: RpcMessage.CallResult) {
    // One salt is shared by every key and message lookup in this method; each `decryptString` call
    // differs only in its id and seed.
    val salt = 119854785348175L.toInt()
    try {
      // A result without the clock entry, or with a JSON null there (next line), returns at once
      // without waiting.
      val clockJsonObject = result.meta[decryptString(-572019042, 572002176, salt)] ?: return
      val clock = Json.decodeFromJsonElement(clockSerializer, clockJsonObject) ?: return
      // The level check avoids building the concatenated trace string when tracing is off.
      if (log.isTraceEnabled) {
        log.trace(decryptString(-572019043, 571999759, salt) + coroutineContext[Transactor] +
                  decryptString(-572019044, 572004565, salt) + clock)
      }
      // Suspends on the decoded clock; a `TimedOutWaitingForClockException` from here is handled
      // below.
      clock.await()
    }
    catch (e: TimedOutWaitingForClockException) {
      if (log.isWarnEnabled) {
        log.warn(e, displayName + decryptString(-572019053, -572027200, salt))
      }
      // The timeout is logged with the call's `displayName`, then rethrown as the RPC-level
      // `RpcCausalityTimeout` with the original exception as its cause.
      throw RpcCausalityTimeout(decryptString(-572019054, 572028032, salt), e)
    }
  }

  /**
   * XORs each char with `key xor mask`, where the mask cycles through seven values by position
   * (position 7 reuses position 0's mask). The result is interned.
   */
  private fun decodeChunk(chunk: String, key: Int): String {
    val chars = chunk.toCharArray()
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 78
        1 -> 96
        2 -> 114
        3 -> 17
        4 -> 109
        5 -> 95
        else -> 31
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

  // Decodes the stored string at the index derived from id and salt, caching the result.
  private fun decryptString(id: Int, seed: Int, salt: Int): String {
    // Only the low 16 bits of `id xor salt xor 0x6cd4` form the index, and the index must land
    // inside the ten-slot arrays or the lookup throws.
    val index = (id xor salt xor 0x6cd4) and 0xffff
    decryptedStrings[index]?.let { return it }
    val chars = encryptedStrings[index]!!.toCharArray()
    // The low byte of the first stored char selects a shift from this table; values above 254 fall
    // to the else branch.
    val shift = when (chars[0].code and 0xff) {
      0 -> 53
      1 -> 117
      2 -> 68
      3 -> 49
      4 -> 3
      5 -> 106
      6 -> 52
      7 -> 211
      8 -> 110
      9 -> 246
      10 -> 60
      11 -> 36
      12 -> 19
      13 -> 84
      14 -> 4
      15 -> 56
      16 -> 94
      17 -> 237
      18 -> 136
      19 -> 11
      20 -> 30
      21 -> 214
      22 -> 39
      23 -> 63
      24 -> 29
      25 -> 58
      26 -> 159
      27 -> 137
      28 -> 183
      29 -> 208
      30 -> 198
      31 -> 230
      32 -> 241
      33 -> 87
      34 -> 139
      35 -> 190
      36 -> 235
      37 -> 172
      38 -> 15
      39 -> 34
      40 -> 95
      41 -> 180
      42 -> 92
      43 -> 134
      44 -> 197
      45 -> 255
      46 -> 79
      47 -> 187
      48 -> 119
      49 -> 6
      50 -> 45
      51 -> 218
      52 -> 166
      53 -> 0
      54 -> 156
      55 -> 135
      56 -> 212
      57 -> 225
      58 -> 86
      59 -> 90
      60 -> 153
      61 -> 188
      62 -> 16
      63 -> 174
      64 -> 105
      65 -> 205
      66 -> 200
      67 -> 42
      68 -> 22
      69 -> 194
      70 -> 216
      71 -> 122
      72 -> 40
      73 -> 2
      74 -> 193
      75 -> 215
      76 -> 223
      77 -> 81
      78 -> 209
      79 -> 234
      80 -> 104
      81 -> 77
      82 -> 55
      83 -> 140
      84 -> 171
      85 -> 251
      86 -> 133
      87 -> 98
      88 -> 111
      89 -> 48
      90 -> 239
      91 -> 186
      92 -> 46
      93 -> 37
      94 -> 141
      95 -> 112
      96 -> 64
      97 -> 102
      98 -> 38
      99 -> 18
      100 -> 143
      101 -> 175
      102 -> 219
      103 -> 125
      104 -> 28
      105 -> 113
      106 -> 254
      107 -> 12
      108 -> 157
      109 -> 243
      110 -> 35
      111 -> 250
      112 -> 62
      113 -> 196
      114 -> 103
      115 -> 132
      116 -> 224
      117 -> 72
      118 -> 76
      119 -> 130
      120 -> 50
      121 -> 207
      122 -> 144
      123 -> 162
      124 -> 249
      125 -> 149
      126 -> 253
      127 -> 176
      128 -> 9
      129 -> 44
      130 -> 82
      131 -> 169
      132 -> 96
      133 -> 100
      134 -> 148
      135 -> 217
      136 -> 88
      137 -> 147
      138 -> 233
      139 -> 182
      140 -> 115
      141 -> 32
      142 -> 114
      143 -> 120
      144 -> 202
      145 -> 213
      146 -> 173
      147 -> 221
      148 -> 118
      149 -> 107
      150 -> 145
      151 -> 165
      152 -> 168
      153 -> 108
      154 -> 75
      155 -> 167
      156 -> 127
      157 -> 25
      158 -> 128
      159 -> 101
      160 -> 206
      161 -> 121
      162 -> 152
      163 -> 80
      164 -> 109
      165 -> 124
      166 -> 195
      167 -> 160
      168 -> 189
      169 -> 23
      170 -> 150
      171 -> 228
      172 -> 66
      173 -> 54
      174 -> 1
      175 -> 123
      176 -> 252
      177 -> 177
      178 -> 222
      179 -> 99
      180 -> 154
      181 -> 163
      182 -> 227
      183 -> 203
      184 -> 192
      185 -> 185
      186 -> 244
      187 -> 91
      188 -> 17
      189 -> 93
      190 -> 70
      191 -> 61
      192 -> 240
      193 -> 236
      194 -> 131
      195 -> 71
      196 -> 164
      197 -> 232
      198 -> 181
      199 -> 85
      200 -> 97
      201 -> 247
      202 -> 21
      203 -> 138
      204 -> 248
      205 -> 155
      206 -> 67
      207 -> 191
      208 -> 238
      209 -> 27
      210 -> 220
      211 -> 41
      212 -> 57
      213 -> 89
      214 -> 26
      215 -> 13
      216 -> 24
      217 -> 226
      218 -> 73
      219 -> 201
      220 -> 8
      221 -> 210
      222 -> 245
      223 -> 229
      224 -> 178
      225 -> 33
      226 -> 20
      227 -> 179
      228 -> 59
      229 -> 51
      230 -> 7
      231 -> 158
      232 -> 170
      233 -> 14
      234 -> 31
      235 -> 74
      236 -> 43
      237 -> 65
      238 -> 151
      239 -> 242
      240 -> 199
      241 -> 10
      242 -> 78
      243 -> 129
      244 -> 184
      245 -> 5
      246 -> 146
      247 -> 83
      248 -> 47
      249 -> 69
      250 -> 142
      251 -> 161
      252 -> 126
      253 -> 204
      254 -> 116
      else -> 231
    }
    // Two 8-bit starting keys are taken from `seed xor salt`: the low byte for even positions and
    // the next byte for odd positions. The shift is subtracted and wrapped into 0..255; for
    // example, a low byte of 16 with a shift of 53 gives 16 - 53 + 256 = 219.
    val mixed = seed xor salt
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate running keys. After each char, its key is rotated right
    // by 3 bits within a byte and XORed with the decoded char. For example, a key of 1 becomes 32
    // before the XOR, so every output char depends on all earlier ones in its half.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    decryptedStrings[index] = decoded
    return decoded
  }
}
