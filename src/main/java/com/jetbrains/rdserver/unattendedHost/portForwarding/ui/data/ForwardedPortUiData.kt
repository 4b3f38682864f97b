/*
 * Models one row of a port-forwarding table: reactive properties for a forwarded port's name,
 * description, port strings, status icon and tooltip, plus the controls that show them. Subclasses
 * decide what the target and counterpart columns mean and which controls fill them.
 * `asLineInTable` builds the controls once and returns them in the caller's column order. Changes
 * to the status, to `forwardedPortProperty` and to the read-only flag swap the content of a shared
 * local-port grid between a link, an editable text box and an error label. Both port text boxes
 * report validation results into one combined `hasError` view, and `reset` re-syncs all properties
 * from the current `ForwardedPort`.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder.Companion.margin
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty

import javax.swing.Icon

import org.jetbrains.annotations.Nls

/**
 * `lifetime` bounds every subscription and control the row creates. `forwardedPort` is only the
 * initial value of `forwardedPortProperty`, and a row may start with none.
 */
internal abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {

  abstract val name: String

  /**
   * Shown in the table with its first letter capitalised and the rest lowercased, for example
   * "LOCAL" becomes "Local".
   */
  abstract val targetPortPrefix: String
  abstract val targetPortValueProperty: IProperty<String>

  /**
   * Shown fully lowercased, unlike the target prefix.
   */
  abstract val counterpartPortPrefix: String
  abstract val counterpartPortValueProperty: IProperty<String>

  abstract val isReadOnly: Boolean

  abstract val portToForwardOrNull: Int?

  abstract val preferedServerSocketPortNumberOrNull: Int?

  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)

  /**
   * Holds both the current status and the icon shown in the STATUS column. `updatePortStatus`
   * rewrites the icon whenever the status changes.
   */
  val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()

  /**
   * Both strings start empty. For a URL-exposure port, `updateRowAsExposed` puts the exposed URL
   * into the local value instead of a port number.
   */
  internal val remotePortValueProperty: Property<String> = Property("")
  @Nls
  internal val localPortValueProperty: Property<String> = Property("")

  /**
   * A blank value passes, so the local port is optional. Otherwise the number must parse, lie in
   * the valid range and not already be forwarded on the frontend side. For example, an in-range
   * "8080" that another frontend mapping already uses yields a validation error.
   */
  open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult {
    return validator@{ portString ->
      if (portString.isBlank()) return@validator ValidationCheckResult(states = ValidationStates.validationPassed)
      val result = validatePortString(portString)
      if (result.states != ValidationStates.validationPassed) return@validator result
      val port = portString.toIntOrNull()
                 ?: return@validator ValidationCheckResult(
                   SplitBackendBundle.message(decodeString(-507814604, -507837228, 47945227746548L.toInt())),
                   states = ValidationStates.validationError)
      if (isFrontendPortAlreadyForwarded(port)) {
        return@validator ValidationCheckResult(
          SplitBackendBundle.message(decodeString(-507814601, 507814454, 47945227746548L.toInt())),
          states = ValidationStates.validationError)
      }
      ValidationCheckResult(states = ValidationStates.validationPassed)
    }
  }

  /**
   * Unlike the local validator, a blank value fails here, because `validatePortString` rejects
   * anything that does not parse.
   */
  open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult {
    return validator@{ portString ->
      val result = validatePortString(portString)
      if (result.states != ValidationStates.validationPassed) return@validator result
      // `toInt` cannot throw here, because `validatePortString` only passes strings that
      // `toIntOrNull` accepted.
      if (isBackendPortAlreadyForwarded(portString.toInt())) {
        ValidationCheckResult(
          SplitBackendBundle.message(decodeString(382765381, -382766842, 14924628584583L.toInt())),
          states = ValidationStates.validationError)
      }
      else {
        ValidationCheckResult(states = ValidationStates.validationPassed)
      }
    }
  }

  val nameProperty: IProperty<String> = Property("")
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)
  val descriptionProperty: IProperty<String> = Property("")
  val tooltipProperty: Property<String?> = Property("")
  /**
   * Called last in `reset`, after the target port, name and description are synced, so subclasses
   * see the refreshed base properties.
   */
  abstract fun onReset(forwardedPort: ForwardedPort)

  // Ends the previous reset's name and description subscriptions
  private var resetLifetime: LifetimeDefinition = lifetime.createNested()

  /**
   * Does nothing while there is no forwarded port. Terminating the old nested lifetime first stops
   * the callbacks that would otherwise keep writing name and description edits into a previously
   * shown `ForwardedPort`.
   */
  fun reset() {
    val forwardedPort = forwardedPortProperty.value ?: return
    resetLifetime.terminate()
    resetLifetime = lifetime.createNested()
    updateTargetPortValueProperty(forwardedPort)
    updateNameProperty(forwardedPort)
    updateDescriptionProperty(forwardedPort)
    onReset(forwardedPort)
  }

  /**
   * Both factories receive the same grid and remote text box, so each subclass chooses which side
   * displays which control.
   */
  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  /**
   * Every control is built before mapping, whatever columns are requested. The result follows the
   * iteration order of `columns`, and a null set yields an empty list. The `lifetime` argument,
   * not the row lifetime, bounds these controls and their subscriptions.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    // The icon tracks `statusProperty.icon`, and its tooltip follows `tooltipProperty`, which
    // `updatePortStatus` and `updateRowAsReadonly` set.
    val icon = icon(lifetime, statusProperty.icon).apply {
      tooltipProperty.flowInto(lifetime, tooltip)
    }
    val nameTextBox = textBox(nameProperty, lifetime)
    val compact = SimpleTextAttributes.GRAY_ATTRIBUTES
    val targetPortPrefixPresentation = richText(
      targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }.toRichText(compact)).withMargin(margin(20,0, 20, 0))
    val counterpartPortPrefixPresentation = richText(
      counterpartPortPrefix.lowercase().toRichText(compact)).withMargin(margin(20,0, 20, 0))
    val arrow = richText("".toRichText(compact))
    val remotePortValueTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
    val localPortWithUrlGrid = createLocalPortWithUrl(lifetime, remotePortValueTextBox, nameTextBox)
    val targetPortValue = getTargetPortControl(localPortWithUrlGrid, remotePortValueTextBox)
    val counterpartPortValue = getCounterpartPortControl(localPortWithUrlGrid, remotePortValueTextBox)
    val existingColumns = columns.orEmpty()
    return existingColumns.map {
      when (it) {
        PortForwardingBackendControlCenterColumns.STATUS -> icon
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixPresentation
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortValue
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrow
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefixPresentation
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortValue
        PortForwardingBackendControlCenterColumns.NAME -> nameTextBox
      }
    }
  }

  /**
   * Maps a socket state onto a row status. Setting the status triggers the status listeners
   * registered in `createLocalPortWithUrl`, which rebuild the local-port cell.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val newStatus = when (newState) {
      is ServerSocketPortState.Assigned -> {
        // Written before the status changes, so a status listener that reads the counterpart value
        // sees the newly assigned port.
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.FailedToAssign -> {
        // The failure reason travels inside the status object.
        PortForwardingStatus.Error(newState.reason)
      }
      is ServerSocketPortState.NotAssigned -> {
        PortForwardingStatus.Pending
      }
    }

    statusProperty.status.set(newStatus)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    // A missing name becomes an empty string.
    val forwardedPortName = forwardedPort.presentation.name.orEmpty()
    nameProperty.set(forwardedPortName)
    // Edits in the name box flow back into the port's presentation only until the next `reset`
    // ends `resetLifetime`.
    nameProperty.advise(resetLifetime) {
      forwardedPort.presentation.name = it
    }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    val forwardedPortDescription = forwardedPort.presentation.description.orEmpty()
    descriptionProperty.set(forwardedPortDescription)
    // Same write-back as the name, bounded by the same reset lifetime.
    descriptionProperty.advise(resetLifetime) {
      forwardedPort.presentation.description = it
    }
  }

  /**
   * Mirrors one port string into another only while it is a number in the valid range, and clears
   * the target otherwise. For example, "8080" is copied, while "abc" or an out-of-range number
   * sets "".
   */
  protected fun advisePortValueUpdate(lifetime: Lifetime, sourcePortProperty: IProperty<String>, portToUpdateProperty: IProperty<String>) {
    sourcePortProperty.advise(lifetime) { newPort ->
      val portNumber = newPort.toIntOrNull()
      portToUpdateProperty.set(if (portNumber != null && isPortNumberValid(portNumber)) newPort else "")
    }
  }

  /**
   * Returns null both for non-numeric input and for numbers outside the valid range, logging each
   * step at debug level. The log text is built lazily inside the lambdas.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val port = portString.toIntOrNull()
    logger.debug { decodeString(2057012069, -2057018038, 39653376025231L.toInt()) + port }
    if (port == null) {
      logger.debug { decodeString(2057012066, -2057012297, 39653376025231L.toInt()) + portString }
      return null
    }
    val isPortNumberValid = isPortNumberValid(port)
    logger.debug {
      decodeString(2057012067, 2057025231, 39653376025231L.toInt()) + portString +
      decodeString(2057012064, 2057030485, 39653376025231L.toInt()) + isPortNumberValid
    }
    if (!isPortNumberValid) {
      return null
    }
    logger.debug { decodeString(2057012065, -2057021090, 39653376025231L.toInt()) + port }
    return port
  }

  /**
   * State here is shared by every row instance.
   */
  companion object {

    /**
     * One flag for all rows; `setEnabled` changes it for every caller of `isEnabled` and
     * `isDisabled`.
     */
    private var enabled = true

    @JvmStatic
    fun setEnabled(value: Boolean) {
      enabled = value
    }

    @JvmStatic
    val isEnabled: Boolean
      get() = enabled

    @JvmStatic
    val isDisabled: Boolean
      get() = !isEnabled

    // String constants are kept encoded and decoded lazily by slot.
    private val UNPACK_MASK = intArrayOf(15, 28, 119, 114, 56, 95, 22)
    /**
     * Same role as `UNPACK_MASK`, but used only for the tooltip table.
     */
    private val TOOLTIP_UNPACK_MASK = intArrayOf(91, 90, 69, 102, 113, 69, 55)

    /**
     * Indexed by the low byte of an encoded string's first char to pick the shift subtracted from
     * both starting keys in `decode`.
     */
    private val DECODE_SHIFTS = intArrayOf(
      56, 116, 14, 73, 232, 185, 65, 105, 135, 48, 194, 111, 199, 5, 32, 222,
      102, 71, 60, 106, 11, 197, 2, 154, 125, 115, 86, 20, 76, 23, 171, 139,
      173, 225, 211, 132, 68, 41, 170, 22, 168, 43, 58, 120, 19, 18, 140, 188,
      92, 52, 184, 181, 45, 80, 215, 180, 101, 33, 182, 134, 29, 96, 252, 207,
      51, 219, 110, 151, 40, 8, 142, 216, 100, 240, 201, 179, 251, 84, 200, 7,
      39, 153, 81, 49, 10, 70, 59, 26, 167, 13, 130, 247, 57, 124, 133, 37,
      104, 75, 109, 239, 61, 35, 126, 47, 163, 233, 241, 113, 78, 31, 205, 53,
      46, 131, 6, 112, 220, 128, 103, 253, 27, 89, 146, 177, 64, 186, 88, 231,
      156, 94, 174, 99, 93, 255, 90, 183, 34, 107, 161, 149, 129, 229, 25, 144,
      138, 3, 137, 209, 67, 203, 208, 212, 98, 235, 254, 172, 223, 230, 236, 79,
      221, 44, 248, 66, 176, 224, 141, 164, 30, 121, 72, 4, 228, 108, 62, 196,
      244, 178, 162, 17, 158, 169, 166, 91, 145, 16, 143, 83, 123, 192, 227, 9,
      204, 160, 87, 54, 246, 234, 242, 38, 69, 218, 187, 217, 159, 82, 155, 77,
      250, 150, 55, 175, 1, 152, 213, 36, 12, 191, 193, 127, 118, 122, 206, 0,
      97, 63, 85, 245, 50, 249, 21, 28, 157, 147, 214, 202, 243, 15, 148, 226,
      136, 117, 198, 95, 74, 195, 238, 119, 210, 165, 189, 237, 24, 42, 114, 190)

    /**
     * Counterpart of `DECODE_SHIFTS`, used only for tooltip strings.
     */
    private val TOOLTIP_DECODE_SHIFTS = intArrayOf(
      49, 159, 79, 66, 208, 99, 41, 77, 134, 13, 212, 227, 217, 123, 171, 250,
      56, 61, 39, 109, 59, 44, 175, 97, 180, 244, 6, 75, 191, 182, 225, 33,
      213, 234, 240, 21, 88, 43, 223, 127, 206, 138, 35, 110, 230, 179, 203, 133,
      20, 125, 115, 7, 45, 178, 95, 84, 27, 89, 198, 151, 50, 222, 9, 157,
      136, 22, 141, 185, 60, 168, 85, 32, 47, 137, 163, 189, 124, 5, 16, 239,
      96, 65, 111, 68, 69, 164, 243, 38, 153, 249, 103, 165, 152, 135, 76, 252,
      187, 238, 105, 102, 247, 26, 214, 91, 120, 190, 181, 117, 104, 93, 53, 46,
      167, 184, 74, 205, 51, 174, 81, 34, 253, 126, 92, 241, 145, 80, 231, 122,
      14, 106, 19, 72, 37, 55, 2, 148, 143, 28, 98, 204, 236, 119, 1, 94,
      11, 166, 132, 144, 186, 150, 255, 193, 140, 36, 116, 42, 30, 207, 10, 83,
      23, 235, 209, 199, 108, 3, 192, 100, 195, 67, 219, 40, 183, 194, 216, 155,
      54, 64, 202, 200, 113, 147, 237, 177, 121, 228, 0, 210, 25, 173, 15, 58,
      220, 71, 218, 87, 188, 139, 62, 162, 128, 24, 29, 172, 224, 78, 242, 131,
      245, 158, 248, 246, 48, 107, 118, 170, 114, 142, 8, 221, 146, 251, 73, 232,
      161, 17, 201, 31, 211, 149, 130, 86, 169, 101, 226, 90, 4, 57, 82, 63,
      52, 18, 197, 215, 112, 154, 254, 129, 233, 160, 70, 196, 12, 156, 229, 176)

    /**
     * Filled once at class initialisation. Chunks from the two unpack calls are appended in order,
     * and each chunk's position in the list becomes its slot.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(40).also { table ->
      val unpacked = mutableListOf<String>()
      unpackStrings("", 8, 54, UNPACK_MASK, unpacked)
      unpackStrings("", 12, 80, UNPACK_MASK, unpacked)
      unpacked.forEachIndexed { index, value -> table[index] = value }
    }
    /**
     * Cache parallel to `encryptedStrings`; a slot stays null until its first decode.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    /**
     * Separate three-slot table for the tooltip texts, with its own mask and cache.
     */
    private val tooltipEncryptedStrings: Array<String?> = arrayOfNulls<String>(3).also { table ->
      val unpacked = mutableListOf<String>()
      unpackStrings("", 59, 93, TOOLTIP_UNPACK_MASK, unpacked)
      unpacked.forEachIndexed { index, value -> table[index] = value }
    }
    private val tooltipDecodedStrings = arrayOfNulls<String>(3)

    private val logger = Logger.getInstance(Companion::class.java)

    /**
     * Each read decodes the key (cached after the first time) and looks the message up in the
     * bundle again.
     */
    private val errorTooltipMessage: String
      get() = SplitBackendBundle.message(decodeTooltipString(1576853100, -1576859530, 114523726116090L.toInt()))
    private val forwardedStateTooltipMessage: String
      get() = SplitBackendBundle.message(decodeTooltipString(-705271290, 705290483, 4991457280145L.toInt()))
    private val readOnlyTooltipText: String
      get() = SplitBackendBundle.message(decodeTooltipString(580995384, 580988567, 90859452162988L.toInt()))
    private val errorIcon: Icon = AllIcons.General.BalloonError
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

    /**
     * The single range check shared by the validators, `advisePortValueUpdate` and
     * `getValidPortNumberOrNull`.
     */
    private fun isPortNumberValid(port: Int) = port in PortForwardingConfiguration.validPortsRange

    // Splits a packed literal into chunks, each one after the first prefixed by its length char,
    // and unmasks every char of a chunk by its position.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, mask: IntArray, target: MutableList<String>) {
      // The first chunk's length comes from the argument. Each later length is the code of the
      // char just before that chunk.
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (position in chars.indices) {
          // Each char is XORed with `key xor mask[position % 7]`, so the mask repeats every seven
          // chars. For example, with key 54, position 0 uses 54 xor 15 = 57, and position 7 reuses
          // mask[0].
          chars[position] = (chars[position].code xor (key xor mask[position % 7])).toChar()
        }
        target.add(String(chars).intern())
        offset += length
        // Stops once the consumed chunks reach the end of the literal.
        if (offset >= packed.length) break
        length = packed[offset].code
        offset++
      }
    }

    /**
     * Uses the main tables and slot mask 0xffffe1e1.
     */
    private fun decodeString(index: Int, seed: Int, key: Int): String =
      decode(encryptedStrings, decodedStrings, DECODE_SHIFTS, 0xffffe1e1.toInt(), index, seed, key)

    /**
     * Uses the tooltip tables and slot mask 0xffffaa96.
     */
    private fun decodeTooltipString(index: Int, seed: Int, key: Int): String =
      decode(tooltipEncryptedStrings, tooltipDecodedStrings, TOOLTIP_DECODE_SHIFTS, 0xffffaa96.toInt(), index, seed, key)

    private fun decode(encrypted: Array<String?>, decoded: Array<String?>, shifts: IntArray, slotMask: Int,
                       index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index, key and slot mask XORed together. It must fall
      // inside the table, 40 or 3 entries, or the array access throws.
      val slot = (index xor key xor slotMask) and 0xffff
      if (decoded[slot] == null) {
        // The `!!` requires the slot to have been filled from the unpacked literal.
        val chars = encrypted[slot]!!.toCharArray()
        val shift = shifts[chars[0].code and 0xff]
        val mixed = seed xor key
        // The starting key for even positions is the low byte of `seed xor key` minus the shift,
        // wrapped into 0..255. For example, a low byte of 16 with shift 40 gives -24, corrected to
        // 232.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        // The odd-position key uses the second byte of `seed xor key` instead, with the same
        // subtract-and-wrap step.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three and mixes in the char just produced, so each
            // decoded char depends on every earlier char at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached, so later calls for the same slot return the cached string without
        // decoding again.
        decoded[slot] = String(chars).intern()
      }
      return decoded[slot]!!
    }
  }

  /**
   * Combined error flag: true while either port text box's last validation did not pass.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  /**
   * Each flag is updated only by its own text box's validation listener, and every update
   * recomputes `myHasError` from both.
   */
  private var remotePortHasError = false
  private var localPortHasError = false

  val hasError: IOptPropertyView<Boolean>
    get() = myHasError

  init {
    // Resets only when a non-null port is replaced. The first notification has no non-null
    // previous value, so construction never resets. A change from a port to null reaches `reset`,
    // which returns early.
    forwardedPortProperty.adviseWithPrev(lifetime) { previous, _ ->
      if (previous.asNullable != null) reset()
    }
  }

  private fun createLocalUrlLink(linkLifetime: Lifetime, forwardedPort: ForwardedPort, localPortValue: String, remotePortValue: String): BeLink {
    // Per-client reversed ports open through the client; all others use a direct URL link.
    return if (isPerClientReversedForwardedPort(forwardedPort.configuration)) {
      createReversePortLocalUrlLink(linkLifetime, localPortValue)
    }
    else {
      createDirectPortLocalUrlLink(linkLifetime, localPortValue, remotePortValue)
    }
  }

  private fun createDirectPortLocalUrlLink(linkLifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink {
    // The link text is the local port, but its target ends with the remote port value.
    return link(localPortValue, linkLifetime, decodeString(1681813069, 1681789148, 96403154112444L.toInt()) + remotePortValue)
  }

  private fun createReversePortLocalUrlLink(linkLifetime: Lifetime, localPortValue: String): BeLink {
    // Clicking fires `openUrlInBrowser` on the controller session's port-forwarding model, passing
    // a URL built from the local port rather than opening the link itself.
    return link(localPortValue, linkLifetime) {
      application.controllerSession.protocol.portForwardingModel.openUrlInBrowser
        .fire(decodeString(-2098297989, 2098273948, 128589124166273L.toInt()) + localPortValue)
    }
  }

  private fun createRemotePortTextBox(remotePortValueLifetime: Lifetime, remotePortValueProperty: IProperty<String>): BeTextBox {
    // A fresh validator is fetched per text box, so subclass overrides of
    // `getRemotePortTextBoxValidator` take effect.
    val remotePortTextBoxValidator = getRemotePortTextBoxValidator()
    return textBox(remotePortValueProperty, remotePortValueLifetime).withValidationRule(
      remotePortValueLifetime, remotePortTextBoxValidator).apply {
      // Feeds this box's validation state into the combined error flag for as long as the box's
      // lifetime lasts.
      validationResult.advise(remotePortValueLifetime) {
        remotePortHasError = it.state != ValidationStates.validationPassed
        myHasError.set(remotePortHasError || localPortHasError)
      }
    }
  }

  /**
   * The grid starts empty, and three subscriptions decide its content. Status changes show a link,
   * text box or label. An exposed port replaces the content with its URL link. The read-only flag,
   * once true, shows a link and disables the row.
   */
  protected fun createLocalPortWithUrl(
    lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {
    val localPortWithUrlGrid = horizontalGrid {}
    this.statusProperty.status.advise(lifetime) { newStatus ->
      reset()
      updatePortStatus(newStatus, remotePortValueTextBox, localPortWithUrlGrid)
    }
    this.forwardedPortProperty.advise(lifetime) { forwardedPort ->
      when {
        // For a URL-exposure port the exposed URL wins over any status-driven content. Any other
        // port, or none, falls back to the current status.
        forwardedPort != null && forwardedPort.configuration.isExposedPort() -> {
          updateRowAsExposed(forwardedPort.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, localPortWithUrlGrid)
        }
        else -> updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
      }
    }
    this.isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
    }
    return localPortWithUrlGrid
  }

  protected fun validatePortString(portString: String): ValidationCheckResult {
    // A string that does not parse gets its own error message; it is reported before the range
    // check.
    val port = portString.toIntOrNull() ?: return ValidationCheckResult(
      SplitBackendBundle.message(decodeString(-313973363, 313963601, 22798000374904L.toInt())),
      states = ValidationStates.validationError)
    if (!isPortNumberValid(port)) {
      return ValidationCheckResult(
        PlatformSplitBundle.message(decodeString(-313973364, -313966060, 22798000374904L.toInt()), port,
                                    PortForwardingConfiguration.validPortsRange.toString()),
        states = ValidationStates.validationError)
    }
    return ValidationCheckResult(
      states = ValidationStates.validationPassed)
  }

  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    // Asks the port manager of the current controller session for its ports and checks whether any
    // backend mapping uses this number.
    return ForwardedPortsFilter.filterBackendForwardedPorts(
      PerClientPortForwardingManager.getInstance(application.controllerSession).ports,
      port).isNotEmpty()
  }

  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    // Same lookup as the backend check, filtered on the frontend side of each mapping.
    return ForwardedPortsFilter.filterFrontendForwardedPorts(
      PerClientPortForwardingManager.getInstance(application.controllerSession).ports,
      port).isNotEmpty()
  }

  private fun updatePortStatus(newStatus: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    // Defaults to the error icon and tooltip. A Success with no forwarded port therefore still
    // shows the error icon and error tooltip.
    var newIcon = errorIcon
    var newTooltip = errorTooltipMessage
    val forwardedPort = forwardedPortProperty.value
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value

    when (newStatus) {
      is PortForwardingStatus.Success -> {
        // Once forwarding succeeds, the remote port can no longer be edited.
        remotePortValueTextBox.enabled.set(false)
        if (forwardedPort != null) {
          localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue))
          // A port's own presentation icon and tooltip take precedence over the default forwarded
          // ones.
          newIcon = forwardedPort.presentation.icon ?: forwardedIcon
          newTooltip = forwardedPort.presentation.tooltip ?: forwardedStateTooltipMessage
        }
        tooltipProperty.set(newTooltip)
        statusProperty.icon.set(newIcon)
      }
      is PortForwardingStatus.Pending -> {
        // Pending takes its icon and message from the status object, with the message depending on
        // the current port.
        newIcon = newStatus.defaultIcon
        newTooltip = newStatus.getMessage(forwardedPort)
        val localPortTextBoxValidator = getLocalPortTextBoxValidator()
        // A new local text box is built on every Pending status and bound to the row lifetime, not
        // the lifetime passed to `asLineInTable`.
        val localPortValueTextBox = textBox(localPortValueProperty, lifetime).withValidationRule(lifetime, localPortTextBoxValidator)
        // This box's validation result updates the local half of the combined error flag.
        localPortValueTextBox.validationResult.advise(lifetime) {
          localPortHasError = it.state != ValidationStates.validationPassed
          myHasError.set(remotePortHasError || localPortHasError)
        }
        localPortWithUrlGrid.setElement(localPortValueTextBox)
        tooltipProperty.set(newTooltip)
        statusProperty.icon.set(newIcon)
      }
      is PortForwardingStatus.Error -> {
        newIcon = errorIcon
        newTooltip = errorTooltipMessage
        // The label shows the generic error text, the same text as the tooltip.
        localPortWithUrlGrid.setElement(label(errorTooltipMessage))
        tooltipProperty.set(newTooltip)
        statusProperty.icon.set(newIcon)
      }
    }
  }

  private fun updateRowAsReadonly(
    remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid, nameTextBox: BeTextBox) {
    // The read-only tooltip replaces any status tooltip set earlier.
    tooltipProperty.set(readOnlyTooltipText)
    // A link is shown only when a port is present, but the remote box, grid and name box are
    // disabled either way.
    forwardedPortProperty.value?.let { forwardedPort ->
      localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, forwardedPort, localPortValueProperty.value, remotePortValueProperty.value))
    }
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  private fun updateRowAsExposed(portConfiguration: PortConfiguration.UrlExposure,
                                 remotePortValueTextBox: BeTextBox,
                                 localPortUrlGrid: BeGrid) {
    // The local value becomes the exposed URL, which serves as both the link text and its target.
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl))
    // Neither port can be edited for an exposed URL.
    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }
}
