/*
 * Handles each LinkCommand from a flow and tracks at most one running connection process through
 * two mutable Ref holders, so the code that owns those holders sees every update. A Disconnect
 * cancels the tracked job, waits for it to finish, then clears it. A NewConnection marks the
 * client session inactive when the link changes, then either points a still-active process at the
 * new address through its state flow or runs ConnectionFlow. Depending on the result, it either
 * terminates the loop or launches a process and records it. Log texts come from the companion,
 * which fills a string table in its init block and decodes entries on first use.
 */
package com.jetbrains.thinclient.link

import com.jetbrains.rd.platform.codeWithMe.session.ClientSessionState
import com.jetbrains.thinclient.connection.ConnectionFlow
import com.jetbrains.thinclient.connection.LinkAddress
import com.jetbrains.thinclient.connection.registry.ConnectionRegistry
import com.jetbrains.thinclient.connection.result.ConnectionReady
import com.jetbrains.thinclient.connection.result.ConnectionRefused
import com.jetbrains.thinclient.connection.result.ConnectionTerminated
import com.jetbrains.thinclient.connection.result.ErrorResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.net.URI

internal class ConnectionTrackerCollector(
  private val lastConnection: Ref.ObjectRef<LinkConnectionLoop.ConnectionProcess?>,
  private val lastLink: Ref.ObjectRef<URI?>,
  private val loop: LinkConnectionLoop,
  private val scope: CoroutineScope
) : FlowCollector<LinkCommand> {
    override suspend fun emit(value: LinkCommand) {
        // toInt keeps only the low 32 bits of the Long; this one value is passed to every decrypt
        // call below.
        val key = 129665483020952L.toInt()
        when (value) {
            is LinkConnectionLoop.Disconnect -> {
                LinkConnectionLoop.logger.info(decrypt(-420375368, -420361350, key))
                val connection = lastConnection.element
                // With no tracked process there is nothing to cancel, so the holder simply stays
                // empty.
                if (connection == null) {
                    lastConnection.element = null
                    return
                }

                // cancelAndJoin suspends until the job has actually finished, so the following
                // command cannot overlap a process that is still shutting down.
                connection.job.cancelAndJoin()
                lastConnection.element = null
            }
            is LinkConnectionLoop.NewConnection -> {
                val url = value.url

                // The first NewConnection always differs here because lastLink starts out null;
                // repeating the same URL leaves the session state untouched.
                if (lastLink.element != url) {
                    ClientSessionState.getInstance().setActive(false)
                    lastLink.element = url
                }

                val existingProcess = lastConnection.element
                // A finished or cancelled job falls through and starts a fresh connection; only a
                // live one is redirected.
                if (existingProcess != null && existingProcess.job.isActive) {
                    val flow = existingProcess.urlFlow
                    val currentAddress = flow.value.url
                    LinkConnectionLoop.logger.info(decrypt(-420375367, -420365484, key) + currentAddress + decrypt(-420375366, 420363023, key) + url)
                    // Replacing the state flow's value hands the new address to the running
                    // process instead of starting a second connection for it.
                    flow.value = LinkAddress(url)
                    return
                }

                val flowArgument = ConnectionFlowArguments(loop.userName, url)
                // Ready, refused and error results each end the loop; only a terminated result
                // leads to a background process.
                when (val result = ConnectionFlow.execute(flowArgument)) {
                    is ConnectionReady -> {
                        val clientUrl = ConnectionRegistry.getInstance().urlProvider().fetchClientUrl()
                        LinkConnectionLoop.logger.info(decrypt(-420375365, -420356373, key) + clientUrl)
                        loop.terminate()
                    }

                    is ConnectionRefused -> {
                        LinkConnectionLoop.logger.error(decrypt(-420375364, 420356412, key) + url)
                        loop.terminate()
                    }

                    is ErrorResult -> {
                        val actualBuild = result.actualBuild
                        val requestedBuild = result.requestedBuild
                        LinkConnectionLoop.logger.error(decrypt(-420375363, -420359412, key) + actualBuild + decrypt(-420375362, -420358246, key) + requestedBuild)
                        loop.terminate()
                    }

                    is ConnectionTerminated -> {
                        LinkConnectionLoop.logger.info(decrypt(-420375361, -420376675, key))

                        // The flow is created before launch so the same instance can be stored
                        // next to the job and updated by later commands.
                        val urlFlow = MutableStateFlow(LinkAddress(url))
                        val job = scope.launch(CoroutineName(decrypt(-420375376, 420379983, key))) {
                            runConnectionProcess(loop, urlFlow, result)
                        }

                        // Storing the process lets a later Disconnect cancel it and a later
                        // NewConnection redirect it.
                        lastConnection.element = LinkConnectionLoop.ConnectionProcess(urlFlow, job)
                    }
                }
            }
        }
    }

    private companion object {
        // Substitution table of the string cipher, indexed by the first encrypted character
        private val CIPHER_TABLE = intArrayOf(
            71, 92, 181, 81, 104, 210, 209, 122, 97, 23, 52, 24, 255, 160, 248, 70,
            143, 231, 246, 167, 127, 236, 2, 31, 79, 229, 48, 132, 72, 163, 41, 103,
            196, 18, 116, 82, 86, 49, 146, 140, 22, 1, 134, 176, 46, 66, 152, 219,
            89, 243, 130, 54, 119, 51, 137, 135, 205, 65, 98, 141, 3, 199, 233, 36,
            166, 211, 138, 9, 226, 56, 67, 228, 225, 37, 148, 80, 227, 208, 57, 117,
            131, 27, 20, 171, 159, 28, 222, 154, 188, 5, 69, 59, 217, 42, 178, 26,
            40, 12, 195, 149, 203, 10, 249, 221, 173, 8, 220, 32, 114, 144, 187, 16,
            207, 76, 245, 33, 21, 84, 214, 38, 202, 129, 91, 139, 108, 151, 192, 252,
            182, 60, 107, 158, 100, 204, 212, 224, 102, 193, 189, 44, 58, 218, 216, 190,
            101, 234, 164, 6, 253, 106, 142, 240, 223, 87, 145, 62, 110, 175, 251, 120,
            111, 165, 168, 39, 78, 238, 177, 133, 242, 174, 45, 147, 77, 17, 215, 118,
            247, 184, 162, 185, 169, 194, 136, 200, 75, 88, 180, 206, 113, 244, 85, 123,
            128, 96, 155, 43, 4, 161, 55, 25, 7, 254, 201, 197, 0, 95, 61, 112,
            90, 29, 53, 121, 153, 235, 126, 19, 35, 68, 30, 93, 34, 179, 150, 230,
            239, 172, 73, 191, 63, 198, 157, 94, 74, 250, 64, 186, 105, 213, 156, 109,
            183, 99, 83, 115, 237, 232, 50, 125, 170, 14, 15, 241, 124, 13, 11, 47
        )

        // Per-position masks used when unpacking the encrypted string table
        private val UNPACK_MASKS = intArrayOf(68, 81, 47, 5, 68, 87, 35)

        /**
         * Both arrays have 10 slots, so every index from unpack or decrypt must stay below 10.
         */
        private val encryptedStrings = arrayOfNulls<String>(10)
        private val decryptedStrings = arrayOfNulls<String>(10)

        init {
            // The count returned by the first batch becomes the start slot of the second, so the
            // two batches fill consecutive slots.
            val count = unpack("", 54, 45, 0)
            unpack("", 15, 87, count)
        }

        // Splits a packed string into length-prefixed chunks and stores each one unmasked
        private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
            // count is both the next free slot and, on return, the total number of slots filled.
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                val chars = packed.substring(position, position + length).toCharArray()
                var i = 0
                do {
                    // Each character is XORed with key XOR a mask that repeats every 7 positions,
                    // so the character at index 7 reuses mask 68.
                    chars[i] = (chars[i].code xor (key xor UNPACK_MASKS[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                encryptedStrings[count++] = String(chars).intern()
                // After a chunk, position points at a character whose code gives the next chunk's
                // length; the increment at the top of the loop skips past it.
                position += length
                if (position >= packed.length) return count
                length = packed[position].code
            }
        }

        // Decrypts a table entry on first use and caches the result
        fun decrypt(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits form the index, so different id and key pairs can select the
            // same slot.
            val index = (id xor key xor 0xffff8e20.toInt()) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The low byte of the first stored character picks the table entry that is
                // subtracted from both starting bytes.
                val shift = CIPHER_TABLE[chars[0].code and 0xff]
                val mixed = seed xor key
                var even = (mixed and 0xff) - shift
                // Wraps the difference back into 0..255, for example a low byte of 10 minus a
                // shift of 30 gives -20, then 236.
                if (even < 0) {
                    even += 256
                }
                var odd = ((mixed and 0xffff) ushr 8) - shift
                if (odd < 0) {
                    odd += 256
                }
                // Even and odd positions use separate key bytes, so each one advances only on
                // every second character.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        // The next key byte rotates the current one right by 3 within 8 bits and
                        // XORs in the decoded character, so each output depends on everything
                        // decoded before it at that parity.
                        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Caching means the XOR work runs once per slot; later calls return the stored
                // string.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
