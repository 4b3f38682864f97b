/*
 * Answers SSH agent requests that arrive through the client protocol model: when an app session
 * starts, it binds identity-listing and signing handlers on a background scheduler and mirrors the
 * forwarding-enabled setting into the model. Each request first passes through
 * configureConnectionWithUserNotification. That method refuses when forwarding is off, reuses
 * stored parameters that still validate, or else asks the user in a modal dialog on the UI thread.
 * The chosen parameters select either the local agent supplied by the SSH connection service or an
 * isolated agent loaded with one key file. Failures become empty or failure results, plus a
 * notification and a log entry; all logged and shown keys come from a cached string table in the
 * companion.
 */
package com.jetbrains.thinclient.sshAgentProxy

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.NlsContexts
import com.intellij.ssh.SshConnectionService
import com.intellij.util.getApplication
import com.intellij.util.text.nullize
import com.jcraft.jsch.agentproxy.AgentProxy
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.SshAgentProxyModel
import com.jetbrains.codeWithMe.model.sshAgentProxyModel
import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.rd.framework.createBackgroundScheduler
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.platform.codeWithMe.frontend.FrontendServiceLocator
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.sshAgentProxy.state.AuthDialogState
import com.jetbrains.thinclient.sshAgentProxy.state.SshAgentForwardingSettings
import com.jetbrains.thinclient.sshAgentProxy.ui.SshAuthRequestDialog
import java.io.File
import java.nio.file.Path
import kotlin.io.path.notExists
import kotlinx.coroutines.CoroutineScope

@Suppress("UnstableApiUsage")
class SshAgentProxyEndPoint(private val coroutineScope: CoroutineScope) : ClientSessionListener {

  /**
   * Created on the first SpecifiedKey request and then reused, so every such request works on this
   * one shared connector. The agent directory is passed as a function rather than a computed
   * value, so this class does not resolve it itself.
   */
  private val isolatedAgentConnector by lazy {
    IsolatedSshAgentConnector.createConnector(
      IsolatedSshAgentConnector.createIdeaAskPassSupport(),
      {
        MsysSshAgentBinariesLocator.msysSshAgentDirectory.toFile()
      },
    )
  }

  /**
   * When the connection service's factory yields a pair, its first element becomes the agent
   * connector and its second is only logged. When the factory yields nothing, the user gets an
   * information notification and null is returned, which callers turn into an empty or failed
   * result.
   */
  private fun getSshAgentConnection(): SshAgentConnection? {
    val stringKey = 25080102471837L.toInt()
    val connectorInfo = SshConnectionService.getInstance().agentProxyConnectorFactory.get()
    if (connectorInfo != null) {
      if (logger.isTraceEnabled) logger.trace(decryptString(1788443339, -1788416310, stringKey) + connectorInfo.second)
      return SshAgentConnectionOverProxy(AgentProxy(connectorInfo.first))
    }
    else {
      if (logger.isDebugEnabled) logger.debug(decryptString(1788443336, 1788421618, stringKey), null)

      notify(
        message = PlatformFrontendSplitBundle.message(decryptString(1788443337, -1788432237, stringKey)),
        notificationType = NotificationType.INFORMATION
      )

      return null
    }
  }

  /**
   * The scheduler and the message bus subscription both hang off clientLifetime, so handlers and
   * settings updates stop with the session. model.enabled is seeded from the current settings and
   * then kept in sync by the listener.
   */
  override fun appSessionInitialized(clientLifetime: Lifetime, session: ClientAppSession) {
    val scheduler = createBackgroundScheduler(clientLifetime, javaClass.name)
    val model = session.getProtocol().sshAgentProxyModel
    initCallbacks(model, scheduler)


    val isForwardingEnabled = SshAgentForwardingSettings.getInstance().forwardingEnabled
    model.enabled.set(isForwardingEnabled)
    // The nested disposable ends the subscription together with clientLifetime; without it, the
    // listener would keep writing into the model of a closed session.
    val connection = getApplication().messageBus.connect(clientLifetime.createNestedDisposable())
    connection.subscribe(SshAgentForwardingSettingsListener.TOPIC, object : SshAgentForwardingSettingsListener {
      override fun forwardingSettingsChanged(value: Boolean) {
        model.enabled.set(value)
      }
    })
  }


  private fun initCallbacks(model: SshAgentProxyModel, scheduler: IScheduler) {
    // Runs on the background scheduler. A refused or unavailable connection yields an empty
    // identity list rather than an error, so the remote side simply sees no keys.
    model.requestIdentities.set(null, scheduler) { lifetime, requestIdentitiesArg ->
      val stringKey = 73210990256586L.toInt()
      if (logger.isTraceEnabled) logger.trace(decryptString(-1022274688, -1022269793, stringKey))
      val sshAgentConnection = configureConnectionWithUserNotification(
        operationComment = decryptString(-1022274685, -1022287528, stringKey),
        requestIdentitiesArg.requesterProcess,
      ) ?: return@set RdTask.fromResult(listOf())
      // Any exception from the agent becomes a warning notification, a log entry and an empty
      // list. The message falls back to a fixed text when the exception carries none.
      try {
        RdTask.fromResult(sshAgentConnection.requestIdentities(requestIdentitiesArg))
      }
      catch (t: Throwable) {
        val errorMessage = t.message ?: decryptString(-1022274673, -1022285053, stringKey)
        notify(
          message = PlatformFrontendSplitBundle.message(decryptString(-1022274686, -1022277012, stringKey), errorMessage),
          notificationType = NotificationType.WARNING
        )

        logger.warn(decryptString(-1022274627, 1022291629, stringKey), t)
        RdTask.fromResult(listOf())
      }
    }

    // Mirrors requestIdentities, but answers with FailureSignRequestResult on refusal or error, so
    // the caller always gets a completed task.
    model.signRequest.set(null, scheduler) { lifetime, signRequestArg ->
      val stringKey = 122767093391590L.toInt()
      if (logger.isTraceEnabled) logger.trace(decryptString(-251800942, -251812897, stringKey) + signRequestArg)
      val connection = configureConnectionWithUserNotification(
        operationComment = decryptString(-251800939, 251800897, stringKey),
        signRequestArg.requesterProcess,
      ) ?: return@set RdTask.fromResult(FailureSignRequestResult())
      try {
        val response = connection.sign(signRequestArg)
        if (logger.isTraceEnabled) logger.trace(decryptString(-251800940, 251801791, stringKey))
        RdTask.fromResult(response)
      }
      catch (t: Throwable) {
        val errorMessage = t.message ?: decryptString(-251800925, -251811281, stringKey)
        notify(
          message = PlatformFrontendSplitBundle.message(decryptString(-251800937, 251816371, stringKey), errorMessage),
          notificationType = NotificationType.WARNING
        )

        logger.warn(decryptString(-251800938, -251795750, stringKey), t)
        RdTask.fromResult(FailureSignRequestResult())
      }
    }
  }

  /**
   * Checks in a fixed order: disabled forwarding returns null without asking; valid stored params
   * return a connection with no dialog; otherwise the dialog decides. Example: forwarding on and
   * stored params of type SpecifiedKey whose key file was deleted, so validation fails and the
   * dialog is shown.
   */
  private fun configureConnectionWithUserNotification(
    operationComment: String,
    requesterProcess: SshRequesterProcessInfo,
  ): SshAgentConnection? {
    val stringKey = 126359122272688L.toInt()
    val forwardingSettings = SshAgentForwardingSettings.getInstance()
    if (!forwardingSettings.forwardingEnabled) {
      if (logger.isTraceEnabled) logger.trace(decryptString(1184420832, 1184431272, stringKey))
      return null
    }
    var allowed = false
    if (FrontendServiceLocator.instance.getProvider().getCurrent() == null) {
      if (logger.isTraceEnabled) logger.trace(decryptString(1184420847, -1184399460, stringKey))
    }

    // The dialog is built from the last confirmed state; a fresh AuthDialogState is used when none
    // was saved.
    val authDialogState = forwardingSettings.lastDialogAuthState ?: AuthDialogState()

    val currentParams = forwardingSettings.connectionParams
    if (currentParams != null && isConnectionParametersValid(currentParams)) {
      if (logger.isTraceEnabled) logger.trace(decryptString(1184420846, 1184415316, stringKey) + currentParams)
      return createConnectionFromParams(currentParams)
    }
    else {
      if (logger.isTraceEnabled) logger.trace(decryptString(1184420845, -1184419105, stringKey))
    }

    // invokeAndWait blocks this background thread until the modal dialog closes on the UI thread,
    // so allowed is final before it is read below. The dialog's edits are written into
    // authDialogState only on confirmation.
    getApplication().invokeAndWait {
      val dialog = SshAuthRequestDialog(coroutineScope, authDialogState, requesterProcess)
      // exit code 0 means the user confirmed the dialog
      allowed = dialog.show() == 0
      if (allowed) {
        dialog.applyChangesToState()
      }
    }

    if (!allowed) {
      if (logger.isDebugEnabled) logger.debug(operationComment + decryptString(1184420844, 1184426360, stringKey), null)
      return null
    }

    // Stored only after confirmation, so a cancelled dialog leaves the previously saved state
    // untouched.
    forwardingSettings.lastDialogAuthState = authDialogState

    // AllowForSession additionally stores the params as currentSessionParams; AllowForThisRequest
    // records nothing beyond lastDialogAuthState and only logs.
    when (authDialogState.accessType) {
      ProvideAccessType.AllowForSession -> {
        forwardingSettings.currentSessionParams = authDialogState.connectionParams
      }
      ProvideAccessType.AllowForThisRequest -> {
        if (logger.isTraceEnabled) logger.trace(decryptString(1184420843, -1184418344, stringKey))
      }
    }

    return createConnectionFromParams(authDialogState.connectionParams)
  }

  /**
   * Each branch catches its own failures, logs them, notifies at INFORMATION level and returns
   * null, so callers only ever see a connection or null.
   */
  private fun createConnectionFromParams(connectionParams: ConnectionParams): SshAgentConnection? {
    val stringKey = 107557478458662L.toInt()
    when (connectionParams.forwardingType) {
      ForwardingType.LocalAgent -> {
        return try {
          getSshAgentConnection()
        }
        catch (t: Throwable) {
          logger.warn(decryptString(-1387538564, 1387558113, stringKey), t)
          val errorMessage = t.message ?: decryptString(-1387538562, 1387531616, stringKey)

          notify(
            message = PlatformFrontendSplitBundle.message(decryptString(-1387538561, 1387548966, stringKey), errorMessage),
            notificationType = NotificationType.INFORMATION
          )
          null
        }
      }
      ForwardingType.SpecifiedKey -> {
        return try {
          val connector = isolatedAgentConnector
          // Clearing before adding leaves the shared connector holding only this request's key, so
          // a key chosen for an earlier request does not stay loaded.
          connector.clearKeys()
          connector.addSshKey(File(connectionParams.resolvedKeyPath))
          SshAgentConnectionOverProxy(AgentProxy(connector))
        }
        catch (t: Throwable) {
          logger.warn(decryptString(-1387538591, -1387539311, stringKey), t)
          val errorMessage = t.message ?: decryptString(-1387538589, -1387548689, stringKey)

          notify(
            message = PlatformFrontendSplitBundle.message(decryptString(-1387538592, -1387541826, stringKey), errorMessage),
            notificationType = NotificationType.INFORMATION
          )
          null
        }
      }
    }
  }

  /**
   * Shown without a project. The group id and title come from the string table, while the message
   * arrives already localized from the caller.
   */
  private fun notify(@NlsContexts.NotificationContent message: String, notificationType: NotificationType) {
    val stringKey = 2526468083082L.toInt()
    Notification(
      decryptString(1027325902, 1027328681, stringKey),
      PlatformFrontendSplitBundle.message(decryptString(1027325897, 1027311570, stringKey)),
      message,
      notificationType
    ).notify(null)
  }

  /**
   * Only SpecifiedKey params are checked; any other type passes. nullize(true) turns a blank
   * filePath into null, so the autodetected path is used instead. Examples: filePath of spaces
   * with no autodetected path gives false; a non-blank path that does not exist on disk also gives
   * false.
   */
  private fun isConnectionParametersValid(connectionParams: ConnectionParams): Boolean {
    val stringKey = 50991248667096L.toInt()
    if (logger.isTraceEnabled) logger.trace(decryptString(1396917146, -1396909463, stringKey) + connectionParams)
    if (connectionParams.forwardingType == ForwardingType.SpecifiedKey) {
      val key = connectionParams.filePath.nullize(true) ?: connectionParams.autodetectedKeyPath
      if (key.isNullOrBlank()) {
        if (logger.isTraceEnabled) logger.trace(decryptString(1396917145, 1396932321, stringKey) + connectionParams)
        return false
      }

      val keyPath = Path.of(key)

      if (keyPath.notExists()) {
        if (logger.isTraceEnabled) logger.trace(decryptString(1396917143, -1396921630, stringKey) + key)
        return false
      }
    }
    if (logger.isTraceEnabled) logger.trace(decryptString(1396917142, 1396904954, stringKey))
    return true
  }

  companion object {
    // Per-entry offsets used when decoding the string table, selected by the first character of an entry.
    private val decryptionTable = intArrayOf(
      241, 251, 32, 158, 1, 226, 187, 139, 246, 77, 38, 199, 181, 15, 137, 17,
      85, 6, 185, 79, 42, 7, 108, 21, 84, 163, 172, 203, 196, 90, 16, 87,
      39, 232, 191, 154, 155, 209, 78, 100, 76, 146, 98, 173, 56, 33, 188, 120,
      227, 117, 132, 124, 149, 200, 238, 20, 237, 168, 111, 36, 58, 198, 242, 3,
      193, 101, 195, 175, 254, 116, 112, 225, 60, 94, 2, 109, 31, 4, 121, 34,
      119, 118, 148, 37, 165, 95, 171, 57, 13, 250, 68, 5, 89, 75, 54, 41,
      147, 73, 247, 44, 143, 253, 10, 93, 142, 96, 128, 65, 64, 103, 156, 29,
      223, 66, 48, 138, 18, 69, 80, 30, 135, 170, 204, 55, 26, 99, 212, 206,
      123, 186, 35, 0, 230, 70, 115, 25, 182, 211, 74, 102, 210, 71, 106, 235,
      252, 240, 249, 151, 59, 228, 134, 243, 221, 110, 62, 167, 144, 189, 219, 164,
      53, 46, 24, 208, 114, 229, 91, 145, 23, 140, 130, 174, 126, 141, 161, 136,
      92, 129, 131, 97, 19, 190, 43, 45, 255, 160, 28, 239, 194, 215, 248, 52,
      104, 133, 50, 202, 152, 222, 63, 214, 201, 178, 83, 82, 9, 67, 11, 113,
      176, 216, 122, 22, 218, 49, 40, 157, 213, 105, 51, 179, 233, 177, 169, 27,
      184, 192, 183, 150, 162, 220, 88, 153, 166, 234, 8, 86, 197, 107, 207, 12,
      81, 47, 244, 217, 14, 125, 205, 127, 72, 180, 61, 159, 245, 236, 231, 224,
    )
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Holds 43 slots, the same size as the loaded table; every index computed in decryptString
     * must fall in 0..42.
     */
    private val decryptedStrings = arrayOfNulls<String>(43)
    /**
     * Companion properties initialize top to bottom, so these calls depend on decryptionTable,
     * encryptedStrings and decryptedStrings being declared above them. Moving these lines higher
     * would read uninitialized arrays.
     */
    private val notificationGroupId = decryptString(1361864560, -1361839961, 139785367475470L.toInt())
    private val unknownError = decryptString(1361864563, -1361858069, 139785367475470L.toInt())
    private val logger = Logger.getInstance(SshAgentProxyEndPoint::class.java)

    // Splits the packed data into length-prefixed chunks and unmasks each chunk into the string table.
    private fun loadEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(43)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first chunk is 14 chars long; after that, each chunk's length is the code of the
      // single char that precedes it, which offset++ steps over.
      var chunkLength = 14
      var offset = -1
      var key = 60
      var secondPass = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var i = 0
        do {
          // The mask cycles through seven values by position and is xored with the pass key, so
          // the same char at positions 0 and 7 is unmasked identically.
          val mask = when (i % 7) {
            0 -> 115
            1 -> 41
            2 -> 85
            3 -> 88
            4 -> 26
            5 -> 28
            else -> 60
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // Another chunk follows while data remains. Otherwise the second pass starts over fresh
        // data with key 45, and the loop ends after that pass.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPass) break
        data = ""
        dataLength = data.length
        chunkLength = 14
        offset = -1
        key = 45
        secondPass = true
      }
      return strings
    }

    // Decodes one entry of the string table and caches the result.
    private fun decryptString(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits survive, so the result must still land below 43 or the array access
      // fails.
      val index = (id xor key xor 0x3257) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first char's low byte selects a shift that is subtracted from both keys modulo 256;
        // for example, a key of 10 with a shift of 30 gives -20, which becomes 236.
        val shift = decryptionTable[chars[0].code and 0xff]
        val mixed = salt xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key comes from bits 8 to 15 of salt xor key, and the even-position key
        // comes from bits 0 to 7.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions keep separate running keys. After each char, that key is rotated
        // right by 3 within 8 bits (1 becomes 32) and xored with the decoded char, so each char
        // depends on all earlier chars of the same parity.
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
        // The cache is keyed by index alone, so later calls for the same index return this string
        // whatever salt they pass.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
