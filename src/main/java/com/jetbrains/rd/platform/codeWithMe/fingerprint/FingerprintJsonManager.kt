package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.diagnostic.logger
import kotlinx.serialization.json.Json
import java.nio.file.Path
import kotlin.io.path.readText

/**
 * Reads the session fingerprints saved as a JSON list in a log folder.
 */
class FingerprintJsonManager {
  companion object {
    const val SESSIONS_JSON: String = "sessions.json"

    private val json = Json { ignoreUnknownKeys = true }
  }

  // A file that cannot be read or parsed fails when [failOnError] is set, and reads as empty otherwise.
  fun getFingerprints(file: Path, failOnError: Boolean): List<Fingerprint> =
    try {
      json.decodeFromString<List<Fingerprint>>(file.readText())
    }
    catch (e: Exception) {
      if (failOnError) throw e
      logger<FingerprintJsonManager>().warn("Cannot read fingerprints from $file", e)
      emptyList()
    }
}
