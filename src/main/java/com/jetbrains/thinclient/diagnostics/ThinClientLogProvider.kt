/*
 * Collects log directories for the log uploader and splits them by whether they belong to the
 * current host session. If the IDE log directory's name matches the pattern, the scan covers its
 * parent, so sibling session directories are included. Host fingerprints come from the project's
 * diagnostics service within a time limit. Each matching sibling is then sorted into one of two
 * entries by comparing the fingerprints saved in its sessions file with the host's. Cancellation
 * is rethrown, while any other exception is logged and yields no entries.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.ide.logsUploader.LogProvider
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.fingerprint.Fingerprint
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.name
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Supplies the thin client log directories for upload, split by whether their saved
 * session fingerprints match the fingerprints reported by the connected host.
 */
class ThinClientLogProvider : LogProvider {
  companion object {
    /**
     * Bounds the wait on the diagnostics service. On timeout the host fingerprints become null and
     * the fallback rule below applies.
     */
    const val GET_FINGERPRINTS_TIMEOUT: Int = 10 // timeout in seconds
  }

  override fun getAdditionalLogFiles(project: Project?): List<LogsEntry> {
    val ideLogsDirRegex = Regex(H("!u::kwvuuw!l&ip'88l4 !p\$57qztw%&z5 ~v#.~{s~$~|py|w{ orwo\".{0yw!ltuz#!xky/y 66v}//;w pv|030szu."))
    val ideLogsDir: Path = PathManager.getLogDir()

    val thinClientDirToSplit: Path?
    val wholeLogsDir: Path

    // When the log directory's own name matches, it is remembered so the no-fingerprint fallback
    // can still group it with the matched directories.
    if (ideLogsDirRegex.matches(ideLogsDir.name)) {
      wholeLogsDir = ideLogsDir.parent
      thinClientDirToSplit = ideLogsDir
    } else {
      wholeLogsDir = ideLogsDir
      thinClientDirToSplit = null
    }

    try {
      val fingerprintsToUpload: MutableList<Path> = mutableListOf()
      val restOfLogFilesToUpload: MutableList<Path> = mutableListOf()

      // The fingerprints stay null without a project, or when the service does not answer within
      // the timeout.
      val actualFingerprints = if (project != null) {
          runBlockingCancellable {
            withTimeoutOrNull(GET_FINGERPRINTS_TIMEOUT.toDuration(DurationUnit.SECONDS)) {
              ThinClientDiagnosticsService.getInstance(project).getFingerprints()
            }
          }
        } else
          null

      val trustedFingerprints = actualFingerprints?.fingerprints

      // listFiles returns null when the path is not a readable directory. In that case the whole
      // log directory goes back as a single entry with an empty title.
      val dirChildren = wholeLogsDir.toFile().listFiles() ?: return listOf(LogsEntry("", listOf(wholeLogsDir)))

      for (currDir in dirChildren) {
        if (!currDir.isDirectory) {
          continue
        }

        if (!ideLogsDirRegex.matches(currDir.name)) {
          continue
        }

        val fingerprintFile = currDir.resolve(FingerprintJsonManager.SESSIONS_JSON)
        var savedFingerprints: List<Fingerprint> = emptyList()

        // A directory without a sessions file keeps an empty list, so it can never match and falls
        // through to the later checks.
        if (fingerprintFile.exists()) {
          val fingerprintJsonManager = FingerprintJsonManager()
          savedFingerprints = fingerprintJsonManager.getFingerprints(fingerprintFile.toPath(), false)
        }

        val fingerprintsMatch = hasMatchingFp(savedFingerprints, trustedFingerprints)

        if (fingerprintsMatch) {
          fingerprintsToUpload.add(currDir.toPath())
          continue
        }

        // When host fingerprints are unknown, the current log directory still joins the matched
        // group. It is compared by name only.
        if ((trustedFingerprints == null) && (currDir.name == thinClientDirToSplit?.name)) {
          fingerprintsToUpload.add(currDir.toPath())
          continue
        }

        restOfLogFilesToUpload.add(currDir.toPath())
      }

      // Both entries are returned even when their lists are empty.
      return listOf(
        LogsEntry(H("st/ilbttjo7-w`!Ulkvu!Uahp-!Zjyllk:!Ooac*`ea9\""), fingerprintsToUpload),
        LogsEntry(H("st/ilbttjo7-w`!!Ulkvu!Yup8!Ulya-!Wkekm<\"`bf6ekd6 %yu))<!u\"(q%!"), restOfLogFilesToUpload)
      )
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      LOG.error(H("[1-?:7u5rky#e9* 7s8v*{{y+9"), e)
      return emptyList()
    }
  }

  /**
   * Returns true only if some saved fingerprint string appears in the host list. For example,
   * saved [a, b] and host [b] match. A null or empty host list always gives false.
   */
  private fun hasMatchingFp(clientFingerprints: List<Fingerprint>, hostFingerprints: List<String>?) : Boolean {
    if (hostFingerprints == null) {
      return false
    }

    if (hostFingerprints.isEmpty()) {
      return false
    }

    return clientFingerprints.any {
      hostFingerprints.contains(it.fingerprint)
    }
  }
}
