/*
 * Prepares and starts the host in unattended mode. premain runs first. It reads a stored new-UI
 * value through a reflectively resolved method, and falls back to true when a config-dir file is
 * absent. If that value differs from the running UI, it overrides the UI for this session and
 * raises needsToStoreNewUiInStart, then switches the host manager into unattended mode. start
 * later applies initial configuration through reflective calls, saves settings if premain asked
 * for it, parses port and bind-host options, records them as restart arguments, initializes
 * unattended mode and prints the direct link. Most text comes from a string table that init fills
 * and decodeString decodes and caches per slot.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSpec

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

/**
 * Contains tools for starting Unattended mode.
 */
object UnattendedStarterUtil {

  /**
   * Chunks produced by unpackStrings, indexed by the slot that decodeString computes; both packed
   * blocks share its 29 slots.
   */
  private val packedStrings: Array<String?>
  /**
   * Cache parallel to packedStrings: a slot stays null until decodeString first decodes it, and
   * after that the same interned string is returned.
   */
  private val decodedStrings: Array<String?>

  init {
    // unpack the two packed string blocks into one table; entries are decoded lazily by decodeString
    val strings = arrayOfNulls<String>(29)
    // unpackStrings returns the next free index, so the second block starts right after the first
    // block's last chunk instead of overwriting it.
    val count = unpackStrings("", 25, 112, strings, 0)
    unpackStrings("", 4, 23, strings, count)
    packedStrings = strings
    decodedStrings = arrayOfNulls(29)
  }

  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  // when turned on in premain
  internal var needsToStoreNewUiInStart: Boolean = false

  internal fun premain() {
    val key = 38116236220292L
    // key.toInt() keeps only the low 32 bits of key, and every decodeString call in this method
    // passes that same value, while resolveMethod gets the full Long.
    val arguments = ReflectiveCalls.packArguments(decodeString(-1598551811, 1598532551, key.toInt()))
    val method = ReflectiveCalls.resolveMethod(6098320211329970728L, key)
    val storedValue = try {
      // Invoked with a null receiver; an exception thrown by the target arrives wrapped in
      // InvocationTargetException and is rethrown unwrapped below, so callers see the original
      // error.
      method.invoke(null, *arguments) as String?
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // The stored text becomes a Boolean? through toBooleanWithNumerics; null here leads to the
    // config-file check below.
    var storedNewUi: Boolean? = UnattendedHostManager.toBooleanWithNumerics(storedValue)
    if (storedNewUi != null) {
      logger.info(decodeString(-1598551812, -1598547843, key.toInt()) + storedNewUi + decodeString(-1598551809, -1598524911, key.toInt()))
    }
    else {
      val newUiConfigFile = PathManager.getConfigDir().resolve(decodeString(-1598551810, 1598551221, key.toInt()))
      // When that file is absent the new UI is assumed; when it exists, storedNewUi stays null and
      // the running UI is left as it is.
      if (!newUiConfigFile.exists()) {
        logger.info(decodeString(-1598551816, -1598523222, key.toInt()))
        storedNewUi = true
      }
    }
    if (storedNewUi != null) {
      val areWeOnNewUi = ExperimentalUI.isNewUI()
      // Only a mismatch triggers the override, and the flag makes start persist the value with
      // saveSettings later; e.g. stored true while isNewUI() is false switches this session to the
      // new UI and sets the flag.
      if (storedNewUi != areWeOnNewUi) {
        NewUiValue.overrideNewUiForOneRemDevSession(storedNewUi)
        needsToStoreNewUiInStart = true
      }
    }

    // Reached on every path through premain, after the UI decision.
    UnattendedHostManager.getInstance().setUnattendedMode(true)
  }

  private fun setupInitialConfiguration() {
    val key = 25974919634616L
    logger.info(decodeString(-1042562617, 1042554292, key.toInt()))

    // All three calls in this method go to a method resolved from the same id and key; only the
    // argument pairs differ, and this first pair is applied only when shouldTrustAllProjects is
    // set.
    if (UnattendedHostManager.shouldTrustAllProjects) {
      val arguments = ReflectiveCalls.packArguments(decodeString(-1042562618, -1042559084, key.toInt()),
                                                    decodeString(-1042562615, -1042563766, key.toInt()))
      val method = ReflectiveCalls.resolveMethod(-7214815890302914395L, key)
      try {
        method.invoke(null, *arguments)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    // These two calls run unconditionally and in this order, after the optional one.
    val arguments = ReflectiveCalls.packArguments(decodeString(-1042562616, 1042576315, key.toInt()),
                                                  decodeString(-1042562613, -1042557474, key.toInt()))
    val method = ReflectiveCalls.resolveMethod(-7214815890302914395L, key)
    try {
      method.invoke(null, *arguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val otherArguments = ReflectiveCalls.packArguments(decodeString(-1042562614, 1042563319, key.toInt()),
                                                       decodeString(-1042562611, 1042566907, key.toInt()))
    val otherMethod = ReflectiveCalls.resolveMethod(-7214815890302914395L, key)
    try {
      otherMethod.invoke(null, *otherArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()
    // With stopAtNonOption true, parsing stops at the first token that is not a known option; that
    // token and everything after it land in result.args, while recognized options and their values
    // are dropped.
    val result = parser.parse( options, args.toTypedArray(), true )
    return result.args
  }

  internal suspend fun start(
    defaultPort: PortSpec,
    args: List<String>,
    overrideOptionSet: Options? = null
  ) {
    val key = 84857383993019L
    // In a headless environment the icon manager is activated before any configuration runs.
    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }

    // Initial configuration and the path check run before the settings save and before argument
    // parsing, so a failure in either ends start before the host is initialized.
    setupInitialConfiguration()

    CustomInstallPathHelper.checkPath()

    if (needsToStoreNewUiInStart) {
      // Saving runs on the EDT with ModalityState.any(), so an open modal dialog does not hold it
      // back.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        // store the new UI value chosen in premain
        application.saveSettings()
      }
    }
    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
    // With the default options, unknown tokens just stop parsing; with an override set,
    // stopAtNonOption is false and commons-cli throws on an unrecognized option.
    val line = parser.parse( options, args.toTypedArray(), overrideOptionSet == null )

    // A value for 'p' becomes a FixedPort via toInt(), which throws NumberFormatException on
    // non-numeric text; without it defaultPort is used.
    val portSpec = line.getOptionValue('p')?.let { FixedPort(it.toInt()) } ?: defaultPort

    // getByName may resolve a host name and throws UnknownHostException if it cannot; null means
    // no bind host was given.
    val targetHost = line.getOptionValue('l')?.let { InetAddress.getByName(it) }
    // The list always starts with one fixed argument, followed by each given 'l' or 'p' value
    // preceded by its flag; e.g. giving both yields five entries.
    val restartArguments: MutableList<String> = ArrayList()
    restartArguments.add(decodeString(1715134930, 1715130798, key.toInt()))
    line.getOptionValue('l')?.let { restartArguments.addAll(listOf(decodeString(1715134931, -1715112785, key.toInt()), it))}
    line.getOptionValue('p')?.let { restartArguments.addAll(listOf(decodeString(1715134928, -1715111262, key.toInt()), it))}
    Restarter.setMainAppArgs(restartArguments)
    UnattendedHostManager.getInstance().initUnattendedMode(targetHost, portSpec)
    // The link is read only after initUnattendedMode; a null link throws NullPointerException
    // here.
    val directLink = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
    val message = "${decodeString(1715134929, -1715119349, key.toInt())}${directLink}"
    // The link goes to standard output as well as to the log, each with its own prefix.
    println(message)
    logger.info("${decodeString(1715134934, -1715110401, key.toInt())}${directLink}")
  }

  internal fun buildCommonRemoteModeCliOptions(): Options {
    val key = 87934653256713L
    // Both options have an empty short name, take exactly one argument and are identified only by
    // their long names.
    return Options().apply {
      addOption(Option.builder("").longOpt(decodeString(-507180186, -507161442, key.toInt()))
                  .desc(decodeString(-507180185, -507168054, key.toInt()))
                  .hasArg()
                  .argName(decodeString(-507180184, 507151362, key.toInt()))
                  .build()
      )

      addOption(Option.builder("").longOpt(decodeString(-507180183, 507171713, key.toInt()))
                  .desc(decodeString(-507180182, 507151013, key.toInt()))
                  .hasArg()
                  .argName(decodeString(-507180181, 507159941, key.toInt()))
                  .build()
      )
    }
  }

  // Splits a packed block into length-prefixed chunks, unmasks each chunk and stores it from position start on.
  private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
    // count is the next slot of target to fill, and its final value is what the method returns.
    var count = start
    var position = 0
    var length = firstLength
    while (true) {
      // Layout: the first chunk's length is firstLength, and every later chunk is preceded by one
      // char whose code is its length.
      val chars = packed.substring(position, position + length).toCharArray()
      var index = 0
      do {
        // The per-char mask cycles every 7 positions; e.g. at index 9 (9 % 7 = 2) with mask 112,
        // the char is XORed with 112 xor 71 = 55.
        val shift = when (index % 7) {
          0 -> 53
          1 -> 21
          2 -> 71
          3 -> 69
          4 -> 22
          5 -> 53
          else -> 53
        }
        chars[index] = (chars[index].code xor (mask xor shift)).toChar()
        index++
      } while (index < chars.size)
      target[count++] = String(chars).intern()
      position += length
      // Stops once the position reaches the end of the block; otherwise the next char is read as
      // the following chunk's length and skipped.
      if (position >= packed.length) {
        return count
      }
      length = packed[position].code
      position++
    }
  }

  // Decodes and caches one entry of the unpacked string table.
  private fun decodeString(id: Int, seed: Int, key: Int): String {
    // The low 16 bits of id xor key xor 0x5f79 select the slot; the same id and key always map to
    // the same slot, so repeated calls hit the cache.
    val slot = (id xor key xor 0x5f79) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = packedStrings[slot]!!.toCharArray()
      // The low byte of the first stored char selects an offset from this 256-entry table; only
      // 255 falls to else.
      val offset = when (chars[0].code and 0xff) {
        0 -> 79
        1 -> 204
        2 -> 58
        3 -> 211
        4 -> 109
        5 -> 245
        6 -> 227
        7 -> 80
        8 -> 208
        9 -> 34
        10 -> 180
        11 -> 154
        12 -> 182
        13 -> 206
        14 -> 21
        15 -> 197
        16 -> 231
        17 -> 172
        18 -> 210
        19 -> 20
        20 -> 217
        21 -> 132
        22 -> 119
        23 -> 7
        24 -> 136
        25 -> 33
        26 -> 181
        27 -> 55
        28 -> 148
        29 -> 6
        30 -> 224
        31 -> 17
        32 -> 140
        33 -> 232
        34 -> 192
        35 -> 0
        36 -> 10
        37 -> 47
        38 -> 228
        39 -> 46
        40 -> 104
        41 -> 149
        42 -> 88
        43 -> 112
        44 -> 241
        45 -> 4
        46 -> 60
        47 -> 114
        48 -> 54
        49 -> 118
        50 -> 18
        51 -> 213
        52 -> 152
        53 -> 170
        54 -> 13
        55 -> 165
        56 -> 64
        57 -> 236
        58 -> 131
        59 -> 178
        60 -> 67
        61 -> 218
        62 -> 63
        63 -> 146
        64 -> 14
        65 -> 94
        66 -> 98
        67 -> 196
        68 -> 129
        69 -> 1
        70 -> 53
        71 -> 44
        72 -> 116
        73 -> 81
        74 -> 240
        75 -> 45
        76 -> 193
        77 -> 83
        78 -> 144
        79 -> 35
        80 -> 19
        81 -> 138
        82 -> 113
        83 -> 252
        84 -> 251
        85 -> 51
        86 -> 71
        87 -> 233
        88 -> 27
        89 -> 2
        90 -> 239
        91 -> 234
        92 -> 225
        93 -> 163
        94 -> 150
        95 -> 62
        96 -> 199
        97 -> 247
        98 -> 70
        99 -> 185
        100 -> 158
        101 -> 179
        102 -> 26
        103 -> 82
        104 -> 229
        105 -> 169
        106 -> 220
        107 -> 238
        108 -> 216
        109 -> 167
        110 -> 120
        111 -> 24
        112 -> 32
        113 -> 126
        114 -> 235
        115 -> 223
        116 -> 184
        117 -> 85
        118 -> 52
        119 -> 254
        120 -> 188
        121 -> 76
        122 -> 15
        123 -> 176
        124 -> 121
        125 -> 93
        126 -> 209
        127 -> 244
        128 -> 145
        129 -> 91
        130 -> 108
        131 -> 203
        132 -> 139
        133 -> 115
        134 -> 128
        135 -> 243
        136 -> 61
        137 -> 214
        138 -> 99
        139 -> 23
        140 -> 201
        141 -> 11
        142 -> 22
        143 -> 187
        144 -> 143
        145 -> 219
        146 -> 198
        147 -> 141
        148 -> 66
        149 -> 30
        150 -> 226
        151 -> 90
        152 -> 160
        153 -> 147
        154 -> 28
        155 -> 186
        156 -> 155
        157 -> 127
        158 -> 168
        159 -> 117
        160 -> 190
        161 -> 133
        162 -> 9
        163 -> 77
        164 -> 157
        165 -> 78
        166 -> 25
        167 -> 39
        168 -> 36
        169 -> 255
        170 -> 68
        171 -> 95
        172 -> 253
        173 -> 194
        174 -> 202
        175 -> 246
        176 -> 123
        177 -> 134
        178 -> 142
        179 -> 84
        180 -> 96
        181 -> 89
        182 -> 249
        183 -> 8
        184 -> 189
        185 -> 73
        186 -> 215
        187 -> 106
        188 -> 40
        189 -> 164
        190 -> 5
        191 -> 49
        192 -> 75
        193 -> 50
        194 -> 171
        195 -> 124
        196 -> 248
        197 -> 12
        198 -> 48
        199 -> 87
        200 -> 31
        201 -> 242
        202 -> 92
        203 -> 111
        204 -> 59
        205 -> 174
        206 -> 135
        207 -> 37
        208 -> 41
        209 -> 16
        210 -> 110
        211 -> 102
        212 -> 161
        213 -> 173
        214 -> 159
        215 -> 205
        216 -> 125
        217 -> 57
        218 -> 103
        219 -> 130
        220 -> 65
        221 -> 107
        222 -> 72
        223 -> 105
        224 -> 212
        225 -> 177
        226 -> 101
        227 -> 200
        228 -> 166
        229 -> 222
        230 -> 151
        231 -> 221
        232 -> 175
        233 -> 56
        234 -> 43
        235 -> 122
        236 -> 3
        237 -> 250
        238 -> 230
        239 -> 38
        240 -> 69
        241 -> 137
        242 -> 42
        243 -> 162
        244 -> 29
        245 -> 195
        246 -> 207
        247 -> 183
        248 -> 156
        249 -> 74
        250 -> 153
        251 -> 100
        252 -> 86
        253 -> 97
        254 -> 191
        else -> 237
      }
      // seed xor key yields two start keys: bits 0–7 for even positions and bits 8–15 for odd
      // ones, each reduced by the offset and wrapped into 0..255; e.g. a low byte of 30 with
      // offset 79 gives 30 − 79 + 256 = 207.
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each parity key evolves separately: after a char is XORed, its key is rotated right by 3
      // within 8 bits and mixed with the decoded char, so every char depends on all earlier chars
      // of the same parity.
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      // Interned and cached, so later calls for this slot skip decoding.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
