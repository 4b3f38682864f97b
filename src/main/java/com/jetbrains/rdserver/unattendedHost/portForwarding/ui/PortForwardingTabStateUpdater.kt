/*
 * Keeps a port-forwarding tab's model in step with per-client port events. Each listener callback
 * first drops ports that ForwardedPortUtil flags as non-user TCP. It then uses
 * findForwardedPortUiDataForPort to locate the matching row in the shared PortForwardingTabState,
 * and either adds or removes that row or sets one of its properties. Log messages come from a
 * small string table in the companion. The table is built when the class loads and each entry is
 * decoded lazily on first use.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is used only when a new row is created through the factory. The state is the shared
 * model that every callback reads and changes.
 */
class PortForwardingTabStateUpdater(private val lifetime: Lifetime, private val state: PortForwardingTabState) :
  PerClientPortListener {
  companion object {
    // encoded string table, decoded once when the class is loaded
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Holds decoded entries, sized to match the 13-entry table. decryptString fills it lazily, so
     * each entry is decoded at most once.
     */
    private val decryptedStrings = arrayOfNulls<String>(13)
    private val logger = Logger.getInstance(PortForwardingTabStateUpdater.Companion::class.java)

    // the table is stored as two blobs of length-prefixed segments, each blob with its own xor key
    private fun decodeStringTable(): Array<String?> {
      // Each blob is read as segments. The first segment's length comes from firstSegmentLengths,
      // and each later segment is prefixed by one char whose code gives its length.
      val blobs = arrayOf("", "")
      val firstSegmentLengths = intArrayOf(8, 13)
      val blobKeys = intArrayOf(30, 41)
      val result = arrayOfNulls<String>(13)
      // The count is not reset between blobs, so the second blob's entries follow the first blob's
      // entries in the result.
      var count = 0
      for (blob in blobs.indices) {
        val text = blobs[blob]
        var segmentLength = firstSegmentLengths[blob]
        var offset = 0
        while (true) {
          val chars = text.substring(offset, offset + segmentLength).toCharArray()
          for (index in chars.indices) {
            // Each char is xored with its blob's key combined with a mask chosen by its position
            // in the segment modulo 7. For example, char 9 of a segment uses segmentMask(2).
            chars[index] = (chars[index].code xor (blobKeys[blob] xor segmentMask(index % 7))).toChar()
          }
          result[count++] = String(chars).intern()
          offset += segmentLength
          if (offset >= text.length) break
          // The length char is consumed here, so the next substring starts just after it.
          segmentLength = text[offset].code
          offset++
        }
      }
      return result
    }

    /**
     * The caller passes index % 7, so only positions 0 to 6 are reached. Position 6 falls to the
     * else branch.
     */
    private fun segmentMask(position: Int): Int = when (position) {
      0 -> 80
      1 -> 25
      2 -> 113
      3 -> 25
      4 -> 32
      5 -> 5
      else -> 85
    }

    // decodes and caches one entry of the string table
    private fun decryptString(id: Int, keyMix: Int, seed: Int): String {
      // The three arguments are combined and masked to 16 bits. The result must land in 0..12, or
      // the array access throws.
      val index = (id xor seed xor 0x38b1) and 0xffff
      // A cached hit returns at once, which skips all decoding below.
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first encoded char selects a shift that is subtracted from both keys.
      val shift = keyShift(chars[0].code and 0xff)
      val mixed = keyMix xor seed
      // The even key is the low byte of keyMix xor seed, minus the shift and wrapped into 0..255.
      // For example, 10 minus 51 gives -41, and adding 256 gives 215.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key is built the same way from the second byte of the mix.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys. After each char, its key is rotated right by 3
      // within 8 bits and mixed with the char just decoded, so chars must be decoded front to
      // back. For example, key 1 becomes 32 before the mix.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is interned and stored, so later calls with the same index return this same
      // instance.
      val decoded = String(chars).intern()
      decryptedStrings[index] = decoded
      return decoded
    }

    /**
     * The argument is already masked to 0..255, so only 255 reaches the else branch.
     */
    private fun keyShift(value: Int): Int = when (value) {
      0 -> 51; 1 -> 186; 2 -> 165; 3 -> 28; 4 -> 64; 5 -> 7; 6 -> 123; 7 -> 230
      8 -> 15; 9 -> 110; 10 -> 22; 11 -> 219; 12 -> 82; 13 -> 62; 14 -> 14; 15 -> 198
      16 -> 96; 17 -> 56; 18 -> 244; 19 -> 213; 20 -> 91; 21 -> 57; 22 -> 3; 23 -> 45
      24 -> 210; 25 -> 121; 26 -> 85; 27 -> 89; 28 -> 217; 29 -> 58; 30 -> 71; 31 -> 2
      32 -> 207; 33 -> 252; 34 -> 127; 35 -> 114; 36 -> 145; 37 -> 90; 38 -> 250; 39 -> 77
      40 -> 92; 41 -> 24; 42 -> 242; 43 -> 55; 44 -> 133; 45 -> 208; 46 -> 67; 47 -> 95
      48 -> 4; 49 -> 229; 50 -> 132; 51 -> 167; 52 -> 204; 53 -> 153; 54 -> 143; 55 -> 84
      56 -> 61; 57 -> 66; 58 -> 106; 59 -> 11; 60 -> 79; 61 -> 182; 62 -> 27; 63 -> 154
      64 -> 12; 65 -> 52; 66 -> 63; 67 -> 125; 68 -> 116; 69 -> 147; 70 -> 43; 71 -> 202
      72 -> 155; 73 -> 30; 74 -> 225; 75 -> 13; 76 -> 195; 77 -> 218; 78 -> 98; 79 -> 19
      80 -> 205; 81 -> 187; 82 -> 181; 83 -> 105; 84 -> 163; 85 -> 100; 86 -> 107; 87 -> 197
      88 -> 69; 89 -> 60; 90 -> 220; 91 -> 88; 92 -> 21; 93 -> 172; 94 -> 78; 95 -> 20
      96 -> 9; 97 -> 94; 98 -> 235; 99 -> 124; 100 -> 174; 101 -> 226; 102 -> 148; 103 -> 129
      104 -> 144; 105 -> 191; 106 -> 1; 107 -> 75; 108 -> 173; 109 -> 209; 110 -> 80; 111 -> 137
      112 -> 238; 113 -> 251; 114 -> 171; 115 -> 109; 116 -> 23; 117 -> 248; 118 -> 128; 119 -> 150
      120 -> 184; 121 -> 152; 122 -> 190; 123 -> 158; 124 -> 232; 125 -> 8; 126 -> 162; 127 -> 119
      128 -> 86; 129 -> 17; 130 -> 76; 131 -> 254; 132 -> 239; 133 -> 108; 134 -> 42; 135 -> 157
      136 -> 233; 137 -> 18; 138 -> 139; 139 -> 246; 140 -> 170; 141 -> 117; 142 -> 41; 143 -> 111
      144 -> 53; 145 -> 101; 146 -> 48; 147 -> 50; 148 -> 29; 149 -> 44; 150 -> 255; 151 -> 237
      152 -> 104; 153 -> 26; 154 -> 241; 155 -> 31; 156 -> 10; 157 -> 141; 158 -> 39; 159 -> 216
      160 -> 224; 161 -> 103; 162 -> 245; 163 -> 138; 164 -> 34; 165 -> 194; 166 -> 72; 167 -> 200
      168 -> 113; 169 -> 196; 170 -> 215; 171 -> 74; 172 -> 87; 173 -> 54; 174 -> 118; 175 -> 212
      176 -> 192; 177 -> 169; 178 -> 40; 179 -> 188; 180 -> 134; 181 -> 240; 182 -> 156; 183 -> 178
      184 -> 120; 185 -> 223; 186 -> 206; 187 -> 136; 188 -> 227; 189 -> 199; 190 -> 46; 191 -> 214
      192 -> 160; 193 -> 49; 194 -> 179; 195 -> 32; 196 -> 189; 197 -> 93; 198 -> 68; 199 -> 81
      200 -> 102; 201 -> 6; 202 -> 0; 203 -> 159; 204 -> 36; 205 -> 131; 206 -> 236; 207 -> 112
      208 -> 221; 209 -> 201; 210 -> 33; 211 -> 161; 212 -> 5; 213 -> 149; 214 -> 115; 215 -> 35
      216 -> 183; 217 -> 249; 218 -> 65; 219 -> 231; 220 -> 234; 221 -> 164; 222 -> 243; 223 -> 25
      224 -> 193; 225 -> 142; 226 -> 222; 227 -> 70; 228 -> 253; 229 -> 140; 230 -> 146; 231 -> 203
      232 -> 126; 233 -> 38; 234 -> 83; 235 -> 47; 236 -> 99; 237 -> 185; 238 -> 180; 239 -> 59
      240 -> 247; 241 -> 176; 242 -> 175; 243 -> 177; 244 -> 16; 245 -> 166; 246 -> 73; 247 -> 151
      248 -> 122; 249 -> 211; 250 -> 168; 251 -> 135; 252 -> 37; 253 -> 228; 254 -> 97
      else -> 130
    }
  }

  /**
   * Adds a row for a newly reported port. Events that arrive while the state is saving are
   * ignored.
   */
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    if (state.isSaving) {
      return
    }

    // A row that already matches, either by equal port or by remote port number, stops a duplicate
    // from being added.
    val existing = findForwardedPortUiDataForPort(port)
    if (existing != null) {
      return
    }
    state.addForwardedPort(ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port))
  }

  /**
   * A row is removed only when one matches. Otherwise the event is just logged.
   */
  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existingPort = findForwardedPortUiDataForPort(port)
    if (existingPort == null) {
      logger.info(decryptString(-1702468230 - 31053, 1702468230 + 43606, 37076750161050L.toInt()))
    } else {
      state.removeForwardedPort(existingPort)
    }
  }

  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existingData = findForwardedPortUiDataForPort(port) ?: return
    // A null name is stored as an empty string, so the property never holds null.
    existingData.nameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldDescription: String?,
    newDescription: String?
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existingData = findForwardedPortUiDataForPort(port) ?: return
    // A null description is likewise stored as an empty string.
    existingData.descriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    // A null new icon leaves the current icon in place, and the lookup is skipped.
    if (newIcon == null) return
    val existingData = findForwardedPortUiDataForPort(port) ?: return
    existingData.statusProperty.icon.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existingData = findForwardedPortUiDataForPort(port) ?: return
    // Unlike name and description, the tooltip is set as given, so null clears it.
    existingData.tooltipProperty.set(newTooltip)
  }

  /**
   * Marks the row read-only and replaces its tooltip with the reason. A null reason clears the
   * tooltip.
   */
  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existingData = findForwardedPortUiDataForPort(port)

    if (existingData == null) {
      logger.info(decryptString(-256372920 - 38812, 256372920 + 39379, 129548842127130L.toInt()))
      return
    }

    // The read-only flag is set before the tooltip is changed.
    existingData.isReadOnlyProperty.set(true)

    existingData.tooltipProperty.set(reason)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existingData = findForwardedPortUiDataForPort(port)

    // A state change for a port with no row is dropped without logging.
    existingData?.updateStateDependentData(newState)
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) {
      return
    }

    val existingData = findForwardedPortUiDataForPort(port) ?: return
    // The exposed URL is written into the local-port column of the row.
    existingData.localPortValueProperty.set(newUrl)
  }

  /**
   * Picks one of three collections by port configuration, checking reversed ports first, then
   * exposed ports, then direct ports. It returns the first row whose stored port equals the
   * argument, or whose remote-port text parses to the target port number. For example, a row with
   * remote text "8080" matches a port targeting 8080 even when its stored port differs. Text that
   * is not a number parses to null.
   */
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    // reverse ports first, then exposed ports, otherwise the direct forwarded ones
    val collectionToSearch = if (isPerClientReversedForwardedPort(port.configuration)) {
      state.reverseForwardPorts
    } else if (isExposedPort(port.configuration)) {
      state.exposedPorts
    } else {
      state.directForwardPorts
    }

    val existingData = collectionToSearch.find {
      val currentForwardedPort = it.forwardedPortProperty.value

      (currentForwardedPort != null && currentForwardedPort == port) ||
        it.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
    }

    // log find result
    val name = existingData?.name
    val foundPort = existingData?.forwardedPortProperty?.value

    // Every lookup is logged with the found name and port, and both are null when no row matched.
    logger.info("${decryptString(-124909710 - 59706, 124909710 + 46505, 74474607945347L.toInt())}$name${decryptString(-124909710 - 59705, 124909710 + 37263, 74474607945347L.toInt())}$foundPort")
    return existingData
  }
}
