/*
 * Runs a simulated file transfer in one of two directions and wraps each stage in an IDE
 * background progress task, whose title is a bundle message looked up with a key returned by
 * decryptString. When front2Back is true, it creates a file of the requested size, starts sending
 * it through the transmission service, tells FileTransferSimulationApi to launch the transfer,
 * waits for the result and then cleans the file up on both success and failure. Otherwise it
 * requests a transfer by name, resolves the incoming file and finishes it only when one is
 * produced. The companion object fills a seven-entry string table once, at class load, and decodes
 * entries lazily into a parallel cache.
 */
package com.jetbrains.thinclient.actions.internal

import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulationApi
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.diagnostics.ThinClientFileTransmission

internal class FrontendFileTransferSimulationLaunchTransfer1 {
  /**
   * Suspends until every stage of the chosen branch has completed. Each withBackgroundProgress
   * call returns the value of its block, which is how f1 and file carry results out of their
   * progress scopes.
   */
  suspend fun launchTransfer(front2Back: Boolean, project: Project, fileTransmissionService: ThinClientFileTransmission, request: FileTransmissionRequest, fileName: String, fileSize: Long) {
    if (front2Back) {
      // Creation is not cancellable, so once it returns, the file exists before the try block
      // takes charge of removing it.
      val f1 = withBackgroundProgress(project, PlatformFrontendSplitBundle.message(decryptString(477808720, 477796427, -477807797)), cancellable = false) {
        createFile(fileSize)
      }
      // Anything thrown from here on reaches the catch below, including the cancellation exception
      // raised when the user cancels the waiting stage.
      try {
        // The send is started before the simulation API is told to launch. Its future is awaited
        // only later, inside the cancellable progress.
        val future = fileTransmissionService.sendFileAsync(f1, request)
        val api = FileTransferSimulationApi.getInstance()
        api.launchTransfer(true, fileName, fileSize)
        // This waiting stage is the only cancellable one in this branch.
        withBackgroundProgress(project, PlatformFrontendSplitBundle.message(decryptString(477808721, -477818590, -477807797)), cancellable = true) {
          awaitTransfer(future)
        }
      }
      catch (e: Throwable) {
        // clean up the local file before passing the failure on
        withBackgroundProgress(project, PlatformFrontendSplitBundle.message(decryptString(477808723, -477820689, -477807797)), false) {
          cleanUp(f1)
        }
        // Rethrowing the same throwable passes the failure or cancellation on to the caller and
        // skips the success-path cleanup below, so cleanUp runs once on either path.
        throw e
      }
      // Reached only when awaiting finished without throwing.
      withBackgroundProgress(project, PlatformFrontendSplitBundle.message(decryptString(477808722, 477809173, -477807797)), false) {
        cleanUp(f1)
      }
    }
    else {
      // Reverse direction: the transfer is requested by name and size. No local file is created
      // first.
      withBackgroundProgress(project, PlatformFrontendSplitBundle.message(decryptString(477808724, 477798685, -477807797)), cancellable = false) {
        transferByName(fileName, fileSize)
      }
      // Resolving may be cancelled by the user, and its result is nullable.
      val file = withBackgroundProgress(project, PlatformFrontendSplitBundle.message(decryptString(477808725, 477799095, -477807797)), cancellable = true) {
        resolveFile(fileTransmissionService, request)
      }
      // A null result ends the method with no further stage.
      if (file != null) {
        // Uses the same message arguments as the failure-cleanup title in the other branch.
        withBackgroundProgress(project, PlatformFrontendSplitBundle.message(decryptString(477808723, -477820689, -477807797)), false) {
          finish(file)
        }
      }
    }
  }

  companion object {
    /**
     * Seven entries filled by init, indexed by the slot that decryptString computes.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings. A slot stays null until that entry is first decoded.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks two blocks of length-prefixed, xor-masked chunks into the encrypted string table.
    init {
      // count advances by one per unpacked chunk, across both blocks.
      val strings = arrayOfNulls<String>(7)
      var count = 0
      // s7 is the block being read, s14 its length, c15 the current chunk length, i1 the read
      // cursor and i2 the xor base for the block.
      var s7 = ""
      var s14 = "".length
      var c15 = ' '.code
      var i1 = -1
      var i2 = 110
      var lastBlock = false
      while (true) {
        // Steps past the length character. Because i1 starts at -1, the first chunk begins at
        // index 0 and uses the preset length ' '.code, which is 32.
        i1++
        val cs2 = s7.substring(i1, i1 + c15).toCharArray()
        var i9 = 0
        do {
          // Each character is xored with the block base and with one of seven position constants,
          // chosen by i9 % 7.
          cs2[i9] = (cs2[i9].code xor (i2 xor (when (i9 % 7) {0 -> 74; 1 -> 10; 2 -> 86; 3 -> 122; 4 -> 38; 5 -> 109; else -> 40}))).toChar()
          i9++
        } while (i9 < cs2.size)
        strings[count++] = String(cs2).intern()
        // Moves the cursor to the end of the chunk. For example, a chunk of 32 starting at 0 ends
        // at 32; the character at 32 becomes the next length, and the loop's i1++ then starts
        // reading at 33.
        i1 += c15
        if (i1 < s14) {
          c15 = s7[i1].code
          continue
        }
        // The second pass stops the loop instead of loading another block.
        if (lastBlock) {
          break
        }
        s7 = ""
        s14 = "".length
        // The second block starts with a preset length of '#'.code, which is 35, and a xor base of
        // 26.
        c15 = '#'.code
        i1 = -1
        i2 = 26
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(7)
    }

    // Decodes and caches one entry of the encrypted string table.
    private fun decryptString(i: Int, i1: Int, i2: Int): String {
      // Kotlin evaluates the infix operators left to right: (i xor i2 xor -3301) and 65535. The
      // result must fall within 0..6, or the array access fails.
      val i3 = i xor i2 xor -3301 and 65535
      // Each entry is decoded at most once; later calls return the cached string.
      if (decryptedStrings[i3] == null) {
        val cs = encryptedStrings[i3]!!.toCharArray()
        var i5: Int
        // The low byte of the first character selects a seed i5 from this table; a byte of 255
        // falls to the else branch.
        when (cs[0].code and 255) {
          0 -> i5 = 200
          1 -> i5 = 251
          2 -> i5 = 189
          3 -> i5 = 229
          4 -> i5 = 83
          5 -> i5 = 141
          6 -> i5 = 247
          7 -> i5 = 123
          8 -> i5 = 254
          9 -> i5 = 196
          10 -> i5 = 175
          11 -> i5 = 135
          12 -> i5 = 79
          13 -> i5 = 250
          14 -> i5 = 133
          15 -> i5 = 66
          16 -> i5 = 160
          17 -> i5 = 227
          18 -> i5 = 59
          19 -> i5 = 9
          20 -> i5 = 88
          21 -> i5 = 60
          22 -> i5 = 29
          23 -> i5 = 143
          24 -> i5 = 21
          25 -> i5 = 206
          26 -> i5 = 5
          27 -> i5 = 178
          28 -> i5 = 95
          29 -> i5 = 140
          30 -> i5 = 96
          31 -> i5 = 213
          32 -> i5 = 16
          33 -> i5 = 241
          34 -> i5 = 197
          35 -> i5 = 242
          36 -> i5 = 219
          37 -> i5 = 214
          38 -> i5 = 246
          39 -> i5 = 134
          40 -> i5 = 255
          41 -> i5 = 112
          42 -> i5 = 218
          43 -> i5 = 51
          44 -> i5 = 153
          45 -> i5 = 30
          46 -> i5 = 156
          47 -> i5 = 119
          48 -> i5 = 24
          49 -> i5 = 109
          50 -> i5 = 225
          51 -> i5 = 118
          52 -> i5 = 164
          53 -> i5 = 17
          54 -> i5 = 147
          55 -> i5 = 42
          56 -> i5 = 146
          57 -> i5 = 122
          58 -> i5 = 93
          59 -> i5 = 34
          60 -> i5 = 150
          61 -> i5 = 240
          62 -> i5 = 68
          63 -> i5 = 8
          64 -> i5 = 58
          65 -> i5 = 57
          66 -> i5 = 98
          67 -> i5 = 120
          68 -> i5 = 224
          69 -> i5 = 203
          70 -> i5 = 139
          71 -> i5 = 235
          72 -> i5 = 106
          73 -> i5 = 13
          74 -> i5 = 86
          75 -> i5 = 163
          76 -> i5 = 2
          77 -> i5 = 148
          78 -> i5 = 114
          79 -> i5 = 45
          80 -> i5 = 50
          81 -> i5 = 10
          82 -> i5 = 80
          83 -> i5 = 244
          84 -> i5 = 37
          85 -> i5 = 192
          86 -> i5 = 102
          87 -> i5 = 77
          88 -> i5 = 72
          89 -> i5 = 31
          90 -> i5 = 7
          91 -> i5 = 131
          92 -> i5 = 23
          93 -> i5 = 204
          94 -> i5 = 48
          95 -> i5 = 253
          96 -> i5 = 217
          97 -> i5 = 110
          98 -> i5 = 179
          99 -> i5 = 184
          100 -> i5 = 53
          101 -> i5 = 115
          102 -> i5 = 105
          103 -> i5 = 231
          104 -> i5 = 32
          105 -> i5 = 191
          106 -> i5 = 14
          107 -> i5 = 103
          108 -> i5 = 137
          109 -> i5 = 94
          110 -> i5 = 75
          111 -> i5 = 222
          112 -> i5 = 168
          113 -> i5 = 92
          114 -> i5 = 28
          115 -> i5 = 185
          116 -> i5 = 15
          117 -> i5 = 167
          118 -> i5 = 107
          119 -> i5 = 25
          120 -> i5 = 124
          121 -> i5 = 208
          122 -> i5 = 126
          123 -> i5 = 199
          124 -> i5 = 161
          125 -> i5 = 194
          126 -> i5 = 40
          127 -> i5 = 176
          128 -> i5 = 44
          129 -> i5 = 232
          130 -> i5 = 221
          131 -> i5 = 11
          132 -> i5 = 62
          133 -> i5 = 65
          134 -> i5 = 99
          135 -> i5 = 18
          136 -> i5 = 198
          137 -> i5 = 187
          138 -> i5 = 108
          139 -> i5 = 3
          140 -> i5 = 228
          141 -> i5 = 100
          142 -> i5 = 201
          143 -> i5 = 89
          144 -> i5 = 39
          145 -> i5 = 207
          146 -> i5 = 82
          147 -> i5 = 74
          148 -> i5 = 81
          149 -> i5 = 172
          150 -> i5 = 47
          151 -> i5 = 183
          152 -> i5 = 91
          153 -> i5 = 128
          154 -> i5 = 90
          155 -> i5 = 69
          156 -> i5 = 226
          157 -> i5 = 210
          158 -> i5 = 220
          159 -> i5 = 152
          160 -> i5 = 177
          161 -> i5 = 181
          162 -> i5 = 215
          163 -> i5 = 144
          164 -> i5 = 252
          165 -> i5 = 27
          166 -> i5 = 182
          167 -> i5 = 116
          168 -> i5 = 64
          169 -> i5 = 43
          170 -> i5 = 174
          171 -> i5 = 154
          172 -> i5 = 6
          173 -> i5 = 113
          174 -> i5 = 101
          175 -> i5 = 245
          176 -> i5 = 127
          177 -> i5 = 166
          178 -> i5 = 63
          179 -> i5 = 111
          180 -> i5 = 190
          181 -> i5 = 73
          182 -> i5 = 171
          183 -> i5 = 145
          184 -> i5 = 233
          185 -> i5 = 158
          186 -> i5 = 52
          187 -> i5 = 87
          188 -> i5 = 202
          189 -> i5 = 180
          190 -> i5 = 188
          191 -> i5 = 35
          192 -> i5 = 56
          193 -> i5 = 248
          194 -> i5 = 129
          195 -> i5 = 169
          196 -> i5 = 209
          197 -> i5 = 22
          198 -> i5 = 212
          199 -> i5 = 61
          200 -> i5 = 4
          201 -> i5 = 1
          202 -> i5 = 84
          203 -> i5 = 162
          204 -> i5 = 236
          205 -> i5 = 238
          206 -> i5 = 38
          207 -> i5 = 155
          208 -> i5 = 193
          209 -> i5 = 33
          210 -> i5 = 55
          211 -> i5 = 239
          212 -> i5 = 104
          213 -> i5 = 205
          214 -> i5 = 20
          215 -> i5 = 46
          216 -> i5 = 216
          217 -> i5 = 117
          218 -> i5 = 130
          219 -> i5 = 151
          220 -> i5 = 230
          221 -> i5 = 0
          222 -> i5 = 78
          223 -> i5 = 70
          224 -> i5 = 138
          225 -> i5 = 76
          226 -> i5 = 243
          227 -> i5 = 19
          228 -> i5 = 54
          229 -> i5 = 211
          230 -> i5 = 71
          231 -> i5 = 97
          232 -> i5 = 49
          233 -> i5 = 136
          234 -> i5 = 67
          235 -> i5 = 173
          236 -> i5 = 41
          237 -> i5 = 165
          238 -> i5 = 186
          239 -> i5 = 234
          240 -> i5 = 12
          241 -> i5 = 132
          242 -> i5 = 36
          243 -> i5 = 223
          244 -> i5 = 237
          245 -> i5 = 121
          246 -> i5 = 142
          247 -> i5 = 195
          248 -> i5 = 149
          249 -> i5 = 170
          250 -> i5 = 85
          251 -> i5 = 125
          252 -> i5 = 159
          253 -> i5 = 157
          254 -> i5 = 249
          else -> i5 = 26
        }
        var i7: Int
        var i8: Int
        // Both starting keys come from i1 xor i2: i8 from its high byte and i7 from its low byte,
        // each minus the seed and wrapped into 0..255. For example, a low byte of 10 with seed 20
        // gives -10 + 256 = 246.
        run {
          val i6 = i1 xor i2
          i8 = ((i6 and 65535) ushr 8) - i5
          if (i8 < 0) i8 += 256
          i7 = (i6 and 255) - i5
          if (i7 < 0) i7 += 256
        }
        var i9 = 0
        // Even positions use key i7 and odd positions use key i8, so the two keys advance
        // independently.
        while (i9 < cs.size) {
          if (i9 % 2 == 0) {
            cs[i9] = (cs[i9].code xor i7).toChar()
            // After decoding, the key is rotated right by 3 within 8 bits and xored with the
            // decoded character. Each output therefore depends on every earlier character of the
            // same parity.
            i7 = i7 ushr 3 or (i7 shl 5) xor cs[i9].code and 255
          }
          else {
            cs[i9] = (cs[i9].code xor i8).toChar()
            i8 = i8 ushr 3 or (i8 shl 5) xor cs[i9].code and 255
          }
          i9++
        }
        // Interning means that repeated lookups of the same slot return one shared String
        // instance.
        decryptedStrings[i3] = String(cs).intern()
      }
      return decryptedStrings[i3]!!
    }
  }
}
