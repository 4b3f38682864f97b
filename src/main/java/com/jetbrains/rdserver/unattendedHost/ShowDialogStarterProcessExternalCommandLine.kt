/*
 * Handles a command-line request to open a dialog in the host IDE by comparing the requested name
 * against strings decoded at runtime. A match opens the settings dialog, opens the plugin manager
 * configurable, or passes a decoded action id to invokeAction; any other name shows an error
 * dialog and returns exit code 1. Strings go through two stages: the top-level initializer unpacks
 * masked segments into encryptedStrings, then String(i, v1, v2) picks an entry, applies a second
 * keyed XOR and caches the result. Top-level properties initialize in file order, so the table
 * exists before any lookup.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

// Packed string table: two blobs of length-prefixed segments, each segment XOR-masked with the blob's key
private val encryptedStrings = arrayOfNulls<String>(15).also { strings ->
    var count = 0
    // Reads data as segments: the first segment's length is firstLength, and each later length is
    // the char code just before that segment. Each decoded segment goes into the next slot through
    // the shared count, so the second call's entries follow the first's.
    fun unpack(data: String, firstLength: Int, key: Int) {
        var position = 0
        var length = firstLength
        while (true) {
            val chars = data.substring(position, position + length).toCharArray()
            var index = 0
            do {
                // The mask repeats every 7 characters and restarts for each segment. For example,
                // index 9 gives 9 % 7 = 2, so the mask is 82, and with key 45 each char is XORed
                // with 45 xor 82 = 127.
                val mask = when (index % 7) {
                    0 -> 123
                    1 -> 2
                    2 -> 82
                    3 -> 56
                    4 -> 58
                    5 -> 93
                    else -> 40
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            } while (index < chars.size)
            strings[count++] = chars.concatToString().intern()
            position += length
            // The loop ends once the segment reaches the end of data; otherwise it reads the next
            // length from the following char and steps past it.
            if (position >= data.length) break
            length = data[position].code
            position++
        }
    }
    unpack("", 8, 45)
    unpack("", 2, 74)
}
/**
 * This array matches encryptedStrings by index; a null slot has not been decoded yet, and a filled
 * one is returned as is.
 */
private val stringCache = arrayOfNulls<String>(15)

// Decodes the table entry selected by i and v2, keyed by v1 and v2, and caches the result
private fun String(i: Int, v1: Int, v2: Int) : String{
    // Only the low 16 bits matter. In the first case, i = -978352809 and v2 = -978321924 have low
    // halves 0x8557 and 0xFDFC, which XOR to 0x78AB, so the index is 0.
    val index = (i xor v2 xor 0x78ab) and 0xffff
    if (stringCache[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The key offset k comes from the low byte of the entry's first character; values 0..254
        // are listed, so only 255 falls to the default of 123.
        val k = when (chars[0].code and 0xff) {
            0 -> 179
            1 -> 218
            2 -> 42
            3 -> 5
            4 -> 143
            5 -> 96
            6 -> 181
            7 -> 145
            8 -> 249
            9 -> 201
            10 -> 170
            11 -> 237
            12 -> 38
            13 -> 100
            14 -> 153
            15 -> 92
            16 -> 251
            17 -> 51
            18 -> 120
            19 -> 160
            20 -> 244
            21 -> 137
            22 -> 29
            23 -> 65
            24 -> 22
            25 -> 155
            26 -> 228
            27 -> 152
            28 -> 116
            29 -> 150
            30 -> 140
            31 -> 156
            32 -> 146
            33 -> 114
            34 -> 58
            35 -> 57
            36 -> 19
            37 -> 250
            38 -> 4
            39 -> 113
            40 -> 174
            41 -> 3
            42 -> 48
            43 -> 106
            44 -> 87
            45 -> 147
            46 -> 9
            47 -> 41
            48 -> 132
            49 -> 103
            50 -> 37
            51 -> 169
            52 -> 85
            53 -> 210
            54 -> 0
            55 -> 238
            56 -> 224
            57 -> 36
            58 -> 248
            59 -> 171
            60 -> 90
            61 -> 21
            62 -> 110
            63 -> 190
            64 -> 254
            65 -> 35
            66 -> 211
            67 -> 52
            68 -> 217
            69 -> 142
            70 -> 240
            71 -> 112
            72 -> 49
            73 -> 31
            74 -> 118
            75 -> 50
            76 -> 40
            77 -> 91
            78 -> 164
            79 -> 148
            80 -> 234
            81 -> 60
            82 -> 45
            83 -> 84
            84 -> 252
            85 -> 177
            86 -> 191
            87 -> 59
            88 -> 68
            89 -> 28
            90 -> 124
            91 -> 79
            92 -> 219
            93 -> 230
            94 -> 13
            95 -> 255
            96 -> 7
            97 -> 163
            98 -> 70
            99 -> 108
            100 -> 203
            101 -> 111
            102 -> 12
            103 -> 225
            104 -> 214
            105 -> 95
            106 -> 104
            107 -> 101
            108 -> 1
            109 -> 47
            110 -> 185
            111 -> 198
            112 -> 195
            113 -> 226
            114 -> 193
            115 -> 178
            116 -> 55
            117 -> 119
            118 -> 20
            119 -> 209
            120 -> 223
            121 -> 199
            122 -> 166
            123 -> 30
            124 -> 129
            125 -> 189
            126 -> 182
            127 -> 253
            128 -> 151
            129 -> 72
            130 -> 161
            131 -> 93
            132 -> 73
            133 -> 200
            134 -> 32
            135 -> 186
            136 -> 168
            137 -> 14
            138 -> 157
            139 -> 126
            140 -> 2
            141 -> 44
            142 -> 10
            143 -> 97
            144 -> 196
            145 -> 165
            146 -> 173
            147 -> 188
            148 -> 83
            149 -> 86
            150 -> 194
            151 -> 16
            152 -> 221
            153 -> 202
            154 -> 117
            155 -> 125
            156 -> 6
            157 -> 27
            158 -> 88
            159 -> 162
            160 -> 82
            161 -> 139
            162 -> 46
            163 -> 172
            164 -> 246
            165 -> 107
            166 -> 53
            167 -> 105
            168 -> 206
            169 -> 135
            170 -> 149
            171 -> 61
            172 -> 231
            173 -> 26
            174 -> 66
            175 -> 63
            176 -> 154
            177 -> 94
            178 -> 212
            179 -> 80
            180 -> 192
            181 -> 8
            182 -> 74
            183 -> 43
            184 -> 23
            185 -> 229
            186 -> 184
            187 -> 56
            188 -> 17
            189 -> 239
            190 -> 215
            191 -> 54
            192 -> 25
            193 -> 176
            194 -> 235
            195 -> 122
            196 -> 141
            197 -> 33
            198 -> 216
            199 -> 213
            200 -> 39
            201 -> 76
            202 -> 222
            203 -> 247
            204 -> 236
            205 -> 134
            206 -> 207
            207 -> 128
            208 -> 102
            209 -> 89
            210 -> 180
            211 -> 77
            212 -> 75
            213 -> 69
            214 -> 71
            215 -> 175
            216 -> 245
            217 -> 78
            218 -> 232
            219 -> 131
            220 -> 183
            221 -> 15
            222 -> 144
            223 -> 109
            224 -> 133
            225 -> 121
            226 -> 208
            227 -> 220
            228 -> 204
            229 -> 243
            230 -> 241
            231 -> 233
            232 -> 67
            233 -> 24
            234 -> 127
            235 -> 115
            236 -> 34
            237 -> 136
            238 -> 158
            239 -> 62
            240 -> 81
            241 -> 64
            242 -> 197
            243 -> 227
            244 -> 167
            245 -> 187
            246 -> 11
            247 -> 159
            248 -> 99
            249 -> 98
            250 -> 18
            251 -> 242
            252 -> 130
            253 -> 205
            254 -> 138
            else -> 123
        }
        // k2 starts as the low byte of seed minus k, and k1 as the second byte minus k, each
        // wrapped into 0..255. For example, a low byte of 16 with k = 48 gives -32 + 256 = 224.
        val seed = v1 xor v2
        var k2 = (seed and 0xff) - k
        if (k2 < 0) k2 += 256
        var k1 = ((seed and 0xffff) ushr 8) - k
        if (k1 < 0) k1 += 256
        // Even positions use k2 and odd positions use k1, so chars[0] is also transformed after it
        // has chosen k.
        for (n in chars.indices) {
            if (n % 2 == 0) {
                chars[n] = (chars[n].code xor k2).toChar()
                // The key is rotated right by 3 within 8 bits and XORed with the just-decoded
                // char, so each character depends on the ones before it and an entry can only be
                // decoded from its start. For example, k2 = 1 rotates to 32.
                k2 = (((k2 ushr 3) or (k2 shl 5)) xor chars[n].code) and 0xff
            } else {
                chars[n] = (chars[n].code xor k1).toChar()
                k1 = (((k1 ushr 3) or (k1 shl 5)) xor chars[n].code) and 0xff
            }
        }
        stringCache[index] = chars.concatToString().intern()
    }
    // The slot is non-null here, because it was either filled earlier or just above.
    return stringCache[index]!!
}

/**
 * Suspends only for serviceAsync. Each of the five recognized names returns CliResult.OK.
 */
internal suspend fun ShowDialogStarter.processExternalCommandLineDialog(requestedDialog: String?): CliResult {
    // Truncated by toInt() to -978321924, which is passed as v2 in every lookup below.
    val stringKey = 15336349892092L
    when (requestedDialog) {
        // The branch labels are decoded and compared one by one, so matching a later branch first
        // decodes the earlier labels. A null request matches none of them, because decoded strings
        // are never null.
        String(-978352809, 978327802, stringKey.toInt()) -> {
            // The default project is used, so the settings dialog opens without needing an open
            // project.
            val project = application.serviceAsync<ProjectManager>().defaultProject
            ShowSettingsUtil.getInstance().showSettingsDialog(
                project,
                *ShowSettingsUtilImpl.getConfigurableGroups(project, true)
            )
            return CliResult.OK
        }
        String(-978352811, -978339337, stringKey.toInt()) -> {
            // The decoded action id is passed to invokeAction and its result is ignored. The
            // branch reports OK whatever happens inside.
            invokeAction(String(-978352816, 978334619, stringKey.toInt()))
            return CliResult.OK
        }
        String(-978352812, -978348359, stringKey.toInt()) -> {
            invokeAction(String(-978352801, 978322015, stringKey.toInt()))
            return CliResult.OK
        }
        String(-978352810, 978323272, stringKey.toInt()) -> {
            val project = application.serviceAsync<ProjectManager>().defaultProject
            // This code creates the configurable, so it also releases it; the finally block runs
            // disposeUIResources even if editConfigurable throws.
            val configurable = PluginManagerConfigurable()
            try {
                ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
            } finally {
                configurable.disposeUIResources()
            }
            return CliResult.OK
        }
        String(-978352813, 978342647, stringKey.toInt()) -> {
            invokeAction(String(-978352802, -978331362, stringKey.toInt()))
            return CliResult.OK
        }
    }
    // The message key is decoded here, and a null request is replaced with a decoded fallback, so
    // the message always gets an argument.
    val errorText = CodeWithMeUnattendedHostBundle.message(
        String(-978352803, 978347533, stringKey.toInt()),
        requestedDialog ?: String(-978352804, 978352415, stringKey.toInt())
    )
    // The dialog title comes from CommonBundle under a decoded key.
    Messages.showErrorDialog(
        errorText,
        CommonBundle.message(String(-978352805, 978325768, stringKey.toInt()))
    )
    // Exit code 1 marks the failure, and the caller receives the same text the dialog showed.
    return CliResult(1, errorText)
}
