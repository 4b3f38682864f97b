/*
 * Holds the state of a port forwarding tab: three per-kind reactive lists of forwarded ports
 * (reverse, direct, exposed), one combined list, and flags for selection, saving, remote mode,
 * unsaved changes and input errors. Callers add and remove ports through methods that pick the
 * target list from the port's runtime type. The subscriptions set up in init rebuild the combined
 * list after each change. Index-based removal treats the three lists as one sequence in the same
 * order as the combined list. A private companion object keeps a table of encoded strings, decoded
 * on first use, which supplies the message for an unknown port type.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

/**
 * None of this class's methods write hasPorts, selectedPort, isRemote, hasUnsavedChanges or the
 * two var fields, so keeping them current is up to the code that holds this state.
 */
data class PortForwardingTabState(
  var isSaving: Boolean = false,
  val hasPorts: Property<Boolean> = Property(false),
  val selectedPort: Property<ForwardedPortUiData?> = Property(null),
  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val isRemote: Property<Boolean> = Property(false),
  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
  var hasNoInputErrors: Property<Boolean> = Property(true)
) {
  /**
   * This is declared before the init block, so it is already set when init subscribes to it. Its
   * order (reverse, direct, exposed) must stay the same as in updateAllForwardedPortsList, or
   * removeForwardedPortAt would remove a different port than the one at that index in
   * allForwardedPorts.
   */
  val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> =
    listOf(
      reverseForwardPorts,
      directForwardPorts,
      exposedPorts
    )
  init {
    // Keep the combined list in sync with every per-kind list
    for (list in allListsForForwardedPorts) {
      // The subscriptions use the eternal lifetime, so they are never removed. Each change to any
      // per-kind list clears and refills the whole combined list.
      list.advise(Lifetime.eternal) { updateAllForwardedPortsList() }
    }
  }

  /**
   * Walks the lists and keeps a running offset. With sizes 2, 3 and 1, index 4 fails 4 < 2, then
   * passes 4 < 5, so it removes element 2 of the direct list. Index 6 matches no list and returns
   * null. A negative index already passes the test on the first list and goes straight to its
   * removeAt.
   */
  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
    var accumulatedIndex = 0
    for (list in allListsForForwardedPorts) {
      val listSize = list.count()
      if (index < accumulatedIndex + listSize) {
        val targetIndex = index - accumulatedIndex
        return list.removeAt(targetIndex)
      }
      accumulatedIndex += listSize
    }
    return null
  }

  /**
   * Duplicates are not checked, so the same port can be added twice. A port of any other type
   * makes findTargetForwardedPortsList throw before anything is added.
   */
  fun addForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).add(portData)
  }

  /**
   * Ports are added one by one, so each port triggers its own rebuild. If an unknown type throws
   * partway through, the ports before it stay added.
   */
  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
    for (port in portsData) addForwardedPort(port)
  }

  /**
   * Removes the first equal entry from the list for the port's type. An absent port leaves every
   * list unchanged.
   */
  fun removeForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).remove(portData)
  }

  /**
   * Chooses the list by subtype. Any other ForwardedPortUiData subclass throws
   * IllegalStateException, with the decoded prefix followed by the class's simple name.
   */
  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData) =
    when (portUiData) {
      is ForwardedReversePortUiData -> reverseForwardPorts
      is ForwardedExposedPortUiData -> exposedPorts
      is ForwardedDirectPortUiData -> directForwardPorts
      else -> error(
        decryptString(-1395502290 + 50220, 1395371220 + 56182, 134418196017193L.toInt()) +
          portUiData::class.java.simpleName
      )
    }

  /**
   * Appends in the same order as allListsForForwardedPorts, so positions in the combined list
   * match the indices that removeForwardedPortAt accepts.
   */
  private fun updateAllForwardedPortsList() {
    allForwardedPorts.clear()
    allForwardedPorts.addAll(reverseForwardPorts)
    allForwardedPorts.addAll(directForwardPorts)
    allForwardedPorts.addAll(exposedPorts)
  }

  private companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Each chunk is XORed with key xor a mask that cycles through seven values. After a chunk, the
     * char at the current offset gives the length of the next chunk. When the data runs out, the
     * second pass restarts with its own key and starting length. The pieces fill the 34-slot table
     * in order.
     */
    init {
      // Unpacks the length-prefixed string table, in two passes with different keys
      val strings = arrayOfNulls<String>(34)
      var count = 0
      var data = ""
      var dataLength = "".length
      var chunkLength = 8
      var offset = -1
      var key = 88
      var secondPass = false
      while (true) {
        // Offset starts at -1 and is stepped past the length char at each turn, so it always
        // points at the first char of the chunk.
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 69
            1 -> 24
            2 -> 50
            3 -> 52
            4 -> 109
            5 -> 59
            else -> 80
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // The loop runs two passes, one over each data block, and never more.
        if (secondPass) break
        data = ""
        dataLength = "".length
        chunkLength = 0x13
        offset = -1
        key = 17
        secondPass = true
      }
      encryptedStrings = strings
      // Starts empty and is filled one entry at a time by decryptString.
      decryptedStrings = arrayOfNulls(34)
    }

    // Decodes and caches the table entry selected by the given keys
    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of id xor salt xor the constant are kept. The result must fall within
      // the 34 slots of the table.
      val index = (id xor salt xor 0x277e) and 0xffff
      // Each entry is decoded only once and then read from the cache.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first char is looked up in a fixed 256-entry substitution
        // table to get the base.
        val base = when (chars[0].code and 0xff) {
          0 -> 184; 1 -> 156; 2 -> 82; 3 -> 53; 4 -> 217; 5 -> 149; 6 -> 75; 7 -> 55
          8 -> 29; 9 -> 148; 10 -> 192; 11 -> 40; 12 -> 201; 13 -> 111; 14 -> 101; 15 -> 131
          16 -> 211; 17 -> 37; 18 -> 200; 19 -> 47; 20 -> 107; 21 -> 226; 22 -> 24; 23 -> 197
          24 -> 30; 25 -> 7; 26 -> 79; 27 -> 219; 28 -> 112; 29 -> 119; 30 -> 28; 31 -> 237
          32 -> 87; 33 -> 255; 34 -> 62; 35 -> 66; 36 -> 67; 37 -> 38; 38 -> 31; 39 -> 171
          40 -> 155; 41 -> 202; 42 -> 43; 43 -> 60; 44 -> 102; 45 -> 36; 46 -> 140; 47 -> 103
          48 -> 175; 49 -> 34; 50 -> 179; 51 -> 105; 52 -> 97; 53 -> 166; 54 -> 93; 55 -> 223
          56 -> 247; 57 -> 222; 58 -> 220; 59 -> 76; 60 -> 17; 61 -> 0; 62 -> 8; 63 -> 120
          64 -> 45; 65 -> 212; 66 -> 254; 67 -> 221; 68 -> 114; 69 -> 218; 70 -> 160; 71 -> 49
          72 -> 10; 73 -> 81; 74 -> 152; 75 -> 98; 76 -> 91; 77 -> 117; 78 -> 110; 79 -> 216
          80 -> 20; 81 -> 181; 82 -> 5; 83 -> 248; 84 -> 206; 85 -> 11; 86 -> 52; 87 -> 194
          88 -> 168; 89 -> 86; 90 -> 151; 91 -> 78; 92 -> 63; 93 -> 143; 94 -> 172; 95 -> 210
          96 -> 251; 97 -> 99; 98 -> 19; 99 -> 142; 100 -> 159; 101 -> 57; 102 -> 225; 103 -> 123
          104 -> 233; 105 -> 61; 106 -> 15; 107 -> 41; 108 -> 128; 109 -> 174; 110 -> 246; 111 -> 39
          112 -> 167; 113 -> 135; 114 -> 154; 115 -> 158; 116 -> 96; 117 -> 50; 118 -> 126; 119 -> 208
          120 -> 54; 121 -> 242; 122 -> 147; 123 -> 138; 124 -> 116; 125 -> 21; 126 -> 215; 127 -> 177
          128 -> 70; 129 -> 72; 130 -> 176; 131 -> 125; 132 -> 65; 133 -> 132; 134 -> 26; 135 -> 77
          136 -> 122; 137 -> 83; 138 -> 100; 139 -> 182; 140 -> 185; 141 -> 231; 142 -> 162; 143 -> 234
          144 -> 85; 145 -> 240; 146 -> 213; 147 -> 33; 148 -> 22; 149 -> 207; 150 -> 238; 151 -> 9
          152 -> 68; 153 -> 59; 154 -> 35; 155 -> 249; 156 -> 190; 157 -> 74; 158 -> 199; 159 -> 232
          160 -> 121; 161 -> 170; 162 -> 108; 163 -> 178; 164 -> 145; 165 -> 84; 166 -> 134; 167 -> 136
          168 -> 3; 169 -> 25; 170 -> 133; 171 -> 115; 172 -> 118; 173 -> 253; 174 -> 204; 175 -> 32
          176 -> 209; 177 -> 186; 178 -> 89; 179 -> 16; 180 -> 150; 181 -> 51; 182 -> 14; 183 -> 245
          184 -> 252; 185 -> 205; 186 -> 12; 187 -> 165; 188 -> 56; 189 -> 250; 190 -> 163; 191 -> 6
          192 -> 18; 193 -> 90; 194 -> 146; 195 -> 243; 196 -> 180; 197 -> 183; 198 -> 44; 199 -> 230
          200 -> 46; 201 -> 244; 202 -> 94; 203 -> 92; 204 -> 88; 205 -> 73; 206 -> 224; 207 -> 161
          208 -> 130; 209 -> 1; 210 -> 64; 211 -> 129; 212 -> 106; 213 -> 127; 214 -> 193; 215 -> 214
          216 -> 239; 217 -> 2; 218 -> 189; 219 -> 235; 220 -> 80; 221 -> 157; 222 -> 229; 223 -> 187
          224 -> 236; 225 -> 139; 226 -> 196; 227 -> 23; 228 -> 241; 229 -> 27; 230 -> 169; 231 -> 164
          232 -> 71; 233 -> 153; 234 -> 113; 235 -> 124; 236 -> 48; 237 -> 69; 238 -> 173; 239 -> 191
          240 -> 104; 241 -> 42; 242 -> 109; 243 -> 58; 244 -> 195; 245 -> 228; 246 -> 203; 247 -> 227
          248 -> 144; 249 -> 188; 250 -> 141; 251 -> 137; 252 -> 4; 253 -> 198; 254 -> 13
          else -> 95
        }
        // The even and odd keys come from the low and second bytes of seed xor salt, minus base,
        // wrapped back into 0..255 by adding 256 when negative.
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - base
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - base
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each char, its key is rotated right by 3
        // within 8 bits and XORed with the decoded char. Each char therefore depends on every
        // earlier char of the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
