/*
 * Starts a thin client from a launch URI and drives it to a connection, both at IDE startup and
 * when an already running instance receives another command line. premain reads an optional new-UI
 * flag from the URI fragment and records whether it must be saved. start registers the arguments
 * for restarts. openProjectIfNeeded and processExternalCommandLine both lead into
 * connectAndOpenProject, which runs argument consumers, checks new-UI consistency and the user
 * name, then starts the connection flow. Log texts, parameter names and bundle keys come from a
 * companion string table that is decoded lazily on first use.
 */
package com.jetbrains.thinclient.starter

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.a.J
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.util.LocalUserSettings
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.SystemProperties
import com.intellij.util.getFragmentParameters
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Connected
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.impl.ConnectionFlow
import com.jetbrains.thinclient.impl.ErrorResult
import com.jetbrains.thinclient.impl.LaunchTracker
import com.jetbrains.thinclient.impl.connection.ConnectionRegistry
import com.jetbrains.thinclient.impl.link.LinkedInOtherProcess
import com.jetbrains.thinclient.link.ConnectionFlowArguments
import org.jetbrains.annotations.ApiStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI

@ApiStatus.Internal
abstract class ThinClientStarterBase : IdeStarter() {
  companion object {
    @JvmStatic
    var cacheMarker: String? = ""

    /**
     * Mask cycle for loadEncryptedStrings: character i of a chunk is XORed with the chunk key
     * combined with entry i mod 7, so characters 0 and 7 of a chunk share a mask.
     */
    private val CHUNK_MASKS = intArrayOf(109, 46, 105, 19, 95, 53, 87)

    /**
     * Indexed by the low byte of an entry's first character; decryptString subtracts the chosen
     * value from both of its starting keys.
     */
    private val STRING_SHIFTS = intArrayOf(
      98, 3, 110, 200, 171, 232, 223, 141, 54, 206,
      56, 137, 208, 123, 122, 230, 212, 194, 118, 51,
      125, 184, 48, 233, 156, 155, 142, 71, 70, 26,
      179, 157, 182, 254, 231, 152, 131, 180, 106, 52,
      189, 162, 186, 173, 22, 2, 190, 209, 248, 183,
      81, 127, 144, 222, 211, 5, 38, 121, 247, 60,
      76, 196, 72, 113, 221, 28, 159, 249, 239, 88,
      73, 15, 163, 95, 129, 47, 216, 97, 44, 68,
      228, 8, 65, 29, 198, 218, 115, 188, 116, 86,
      67, 177, 207, 245, 241, 139, 107, 79, 11, 217,
      16, 220, 9, 104, 77, 219, 96, 93, 185, 66,
      74, 138, 41, 58, 37, 170, 161, 204, 1, 55,
      252, 49, 25, 59, 33, 203, 192, 63, 225, 215,
      39, 18, 57, 119, 14, 174, 242, 84, 101, 167,
      111, 124, 12, 94, 227, 85, 244, 226, 237, 195,
      132, 130, 32, 103, 135, 229, 150, 214, 40, 30,
      100, 109, 175, 42, 169, 61, 243, 210, 158, 250,
      117, 205, 4, 31, 108, 27, 21, 34, 105, 234,
      134, 64, 23, 24, 253, 164, 166, 251, 165, 126,
      90, 213, 172, 255, 147, 89, 7, 160, 168, 112,
      224, 178, 10, 92, 146, 246, 19, 202, 140, 148,
      153, 75, 201, 181, 236, 191, 83, 69, 238, 20,
      197, 240, 143, 154, 6, 136, 235, 149, 114, 62,
      50, 36, 35, 78, 151, 91, 102, 17, 46, 53,
      199, 176, 120, 187, 0, 133, 43, 128, 45, 80,
      13, 145, 99, 87, 82, 193
    )

    /**
     * Filled once during companion initialization; it reads CHUNK_MASKS, which is initialized
     * first only because it is declared above.
     */
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * One cache slot per table entry; null means the entry has not been decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(32)

    /**
     * Companion initializers run in declaration order, so the tables and both string arrays must
     * stay above this line, whose initializer already calls decryptString.
     */
    @JvmField
    val THIN_CLIENT_COMMAND: String = decryptString(-1931129013, 1931129857, 27352282870173L.toInt())
    private val logger = logger<ThinClientStarterBase>()

    // Splits the packed data into length-prefixed chunks and unmasks each one
    private fun loadEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 42
      var position = -1
      var xorKey = 11
      var lastSegment = false
      // Each pass decodes one chunk. When a segment runs out, the loop switches once to a second
      // segment with initial length 16 and key 117, and it stops when that segment ends.
      while (true) {
        // Moves past the length character (on the first pass from -1 to 0), so the chunk starts
        // right after it.
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (xorKey xor CHUNK_MASKS[i % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          // The character that follows a chunk gives the next chunk's length as its code.
          chunkLength = data[position].code
          continue
        }
        if (lastSegment) break
        data = ""
        dataLength = data.length
        chunkLength = 16
        position = -1
        xorKey = 117
        lastSegment = true
      }
      return strings
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The index is id XOR key XOR a constant, cut to 16 bits; callers must pass values that land
      // below 32, or the array access throws.
      val index = (id xor key xor 0xfffffec9.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The entry's own first character picks the shift, so entries decoded with equal seeds
        // still start from different keys.
        val shift = STRING_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps into 0..255: for example, low byte 10 with shift 30 gives -20, which becomes 236.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rolling key: rotate the 8-bit key right by 3 and mix in the decoded character (key 1
            // rotates to 32). Each key depends on every earlier character of its parity lane, so
            // decoding must run front to back.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls for this index return without decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * Handles a command line forwarded to a running instance. It connects with no scope for argument
   * consumers, then suspends until the connection reaches Connected or Terminated. A Terminated
   * state's exit code and message are passed through as the CLI result.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val stringKey = 70710784999934L.toInt()
    logger.info(decryptString(1556587320 - 25601, -1556587320 - -9021, stringKey))
    connectAndOpenProject(args, null)
    // first suspends until a matching state is emitted; any intermediate states are skipped.
    val connectionStateKind = ConnectionRegistry.controller.connection().state().flow().first {
      it is Connected || it is ConnectionStateKind.Terminated
    }
    logger.info(decryptString(1556587320 - 25602, 1556587320 - 11145, stringKey))
    if (connectionStateKind is Connected) {
      return CliResult.OK
    }
    if (connectionStateKind is ConnectionStateKind.Terminated) {
      return CliResult(connectionStateKind.exitCode, connectionStateKind.message)
    }
    error(decryptString(1556587320 - 25604, 1556587320 - 31316, stringKey) + connectionStateKind)
  }

  /**
   * Runs before start, and args[1] must hold the launch URI. A fragment flag (only a
   * case-insensitive true parses as true) overrides the new UI for this session when it differs
   * from the current value, and marks that value to be saved during connection.
   */
  override fun premain(args: List<String>) {
    val stringKey = 50422698308665L.toInt()
    val uriString = args[1]
    val uri = URI(uriString)
    uri.getFragmentParameters().get(decryptString(217746165, -217756882, stringKey))?.toBoolean()?.let {
      if (it != ExperimentalUI.isNewUI()) {
        logger.info(decryptString(217746167, -217750227, stringKey) + it)
        NewUiValue.overrideNewUiForOneRemDevSession(it)
        needsToStoreNewUiInStart = true
      }
    }
  }

  /**
   * Set by premain and read by connectAndOpenProject; it stays false when the URI has no flag or
   * the flag matches the current UI.
   */
  private var needsToStoreNewUiInStart = false

  /**
   * Registers the arguments with Restarter before super.start, so a restart relaunches with the
   * same launch URI.
   */
  override suspend fun start(args: List<String>) {
    val stringKey = 45064547123282L.toInt()
    logger.info(decryptString(-1750253933, 1750264011, stringKey))
    Restarter.setMainAppArgs(args)

    super.start(args)
    logger.info(decryptString(-1750253934, 1750253266, stringKey))

    if (J.A() != null)
      cacheMarker = ""
  }

  /**
   * Startup path: announces frame creation inside a tracing span, then reports IDE start inline
   * when headless and asynchronously otherwise. Finally it connects with cs, so argument consumers
   * can launch work in it.
   */
  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, cs: CoroutineScope, publisher: AppLifecycleListener) {
    span(decryptString(811847580 + 2336, -811847580 - 2763, 108133579761278L.toInt())) {
      publisher.appFrameCreated(args)
    }
    if (app.isHeadlessEnvironment)
      LifecycleUsageTriggerCollector.onIdeStart()
    else
      cs.launch {
        LifecycleUsageTriggerCollector.onIdeStart()
      }
    connectAndOpenProject(args, cs)
  }

  /**
   * Returns a copy of args without the arguments claimed by ThinClientStarterArgConsumer
   * extensions. Each claimed value, with the prefix removed and trimmed, goes to consume together
   * with cs, which is null on the external command-line path.
   */
  private fun runArgConsumers(args: List<String>, cs: CoroutineScope?): List<String> {
    val stringKey = 87421935982454L.toInt()
    val mutated = args.toMutableList()

    args.forEach { arg ->
      ThinClientStarterArgConsumer.EP.forEachExtensionSafe {
        // The prefix is a decoded marker followed by the extension's argument name.
        val argPrefix = decryptString(2123334000 - 6088, -2123334000 - -25976, stringKey) + it.getArgName() + ""
        if (arg.startsWith(argPrefix)) {
          logger.info(decryptString(2123334000 - 6089, -2123334000 - -14363, stringKey) + it.javaClass.name +
                      decryptString(2123334000 - 6090, 2123300955, stringKey) + arg)
          it.consume(arg.replace(argPrefix, "").trim(), cs)
          // remove drops one equal occurrence. It fails when an earlier extension already claimed
          // this argument, which only logs a warning, since the consumer has already run.
          if (!mutated.remove(arg)) {
            logger.warn(decryptString(2123334000 - 6091, -2123334000 - -3664, stringKey) + it.getArgName() +
                        decryptString(2123334000 - 6092, -2123334000 - -10714, stringKey))
          }
        }
      }
    }

    return mutated
  }

  /**
   * Requires at least two arguments, with args[1] being the launch URI. Later positions are read
   * from the consumed list, so index 2 refers to what remains once consumer arguments are removed.
   */
  private suspend fun connectAndOpenProject(args: List<String>, asyncCoroutineScope: CoroutineScope?) {
    val stringKey = 65725640933103L.toInt()
    val launchUri = args[1]
    LaunchTracker.rememberLaunchUri(launchUri)
    val consumedArgs = runArgConsumers(args, asyncCoroutineScope)

    val uri = URI.create(launchUri)
    ConnectionRegistry.controller.setLaunchUri(uri)

    if (needsToStoreNewUiInStart) {
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        // Call only to save the selected setting to storage
        NewUiValue.isAvailable()
      }
    }
    // Falls back to the stored setting when no third argument remains.
    var userName = consumedArgs.getOrNull(2) ?: LocalUserSettings.userName
    val newUIParams = URI(launchUri).getFragmentParameters()
    val newUi = newUIParams[decryptString(243597352, 243604157, stringKey)]?.toBoolean()
    if (newUi != null) {
      val currentNewUi = ExperimentalUI.isNewUI()
      val hasOpenProjects = ProjectManager.getInstance().openProjects.firstOrNull() != null
      // A different new-UI value is refused while a project is open in this process: the state
      // becomes Terminated with a dedicated exit code, and no connection is started.
      if (hasOpenProjects && newUi != currentNewUi) {
        ConnectionRegistry.controller.updateState(ConnectionStateKind.Terminated(
          ErrorResult.TWO_CLIENTS_DIFFERENT_NEW_UI.exitCode(),
          PlatformFrontendSplitBundle.message(decryptString(243597366, 243621966, stringKey))
        ))
        return
      }
    }
    // Reached only when no project is open or the values match, so this logs a mismatch that is
    // still pending.
    if (newUi != null && newUi != ExperimentalUI.isNewUI()) {
      val currentNewUi = ExperimentalUI.isNewUI()
      logger.info(decryptString(243597367, -243626300, stringKey) + newUi +
                  decryptString(243597364, 243609574, stringKey) + currentNewUi +
                  decryptString(243597365, 243612269, stringKey))
    }
    // Replaces a bad name with the OS user name for this connection, and also corrects the stored
    // setting when it is bad too, so later launches use the OS name.
    if (isUsernameFromCommandLineBug(userName)) {
      userName = SystemProperties.getUserName()
      if (isUsernameFromCommandLineBug(LocalUserSettings.userName))
        LocalUserSettings.userName = SystemProperties.getUserName()
    }
    LaunchTracker.onConnectionFlowStarting()
    val link = ConnectionFlow.start(ConnectionFlowArguments(userName, URI.create(launchUri)))
    // A link held by another process must not be opened here. The state becomes Terminated with
    // LAUNCHED_IN_OTHER_PROCESS, which a waiting processExternalCommandLine returns as its result.
    if (link is LinkedInOtherProcess) {
      logger.error(decryptString(243597362, 243598945, stringKey))
      ConnectionRegistry.controller.updateState(ConnectionStateKind.Terminated(
        ErrorResult.LAUNCHED_IN_OTHER_PROCESS.exitCode(),
        PlatformFrontendSplitBundle.message(decryptString(243597363, 243619766, stringKey))
      ))
      return
    }
    link.open()
  }

  // Detects a user name that was taken from a misparsed command line
  private fun isUsernameFromCommandLineBug(userName: String): Boolean {
    val stringKey = 117376487101069L.toInt()
    // Two decoded prefixes are checked in turn; a name that matches neither is kept.
    if (userName.startsWith(decryptString(674131032, 674093010 + 23330, stringKey))) return true
    if (userName.startsWith(decryptString(674131033, 674093010 + 20531, stringKey))) return true
    return false
  }
}
