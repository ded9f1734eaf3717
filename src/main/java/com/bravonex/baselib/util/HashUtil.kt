/*
 * Hashes text, streams or byte arrays with the MessageDigest that a HashAlgorithm names, and
 * renders the digest as lowercase hex. hashText encodes the text as UTF-8 and hands it to
 * hashBytes. All the hash methods share toHex, and the exceptions they catch are printed and
 * turned into an empty string.
 */
package com.bravonex.baselib.util

import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Helpers for hashing data with a [HashAlgorithm] into a lowercase hex string.
 *
 * They return an empty string on error.
 */
class HashUtil {
    companion object {
        fun hashText(text: String, algo: HashAlgorithm): String {
            val bytes = text.toByteArray(Charsets.UTF_8)
            return hashBytes(bytes, algo)
        }

        fun hashStream(reader: InputStream, algo: HashAlgorithm, bufferSize: Int = 1024): String {
            try {
                val messageDigest = MessageDigest.getInstance(algo.algo)
                val buffer = ByteArray(bufferSize)
                var bytesRead: Int

                // Reads until read returns -1 and feeds only the bytesRead bytes just filled, so a
                // short last chunk adds no stale buffer data; the stream is not closed here.
                while (reader.read(buffer).also { bytesRead = it } != -1) {
                    messageDigest.update(buffer, 0, bytesRead)
                }
                val byteArray = messageDigest.digest()
                return toHex(byteArray)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached only after one of the exceptions above, such as an IOException from read;
            // the empty string stands for failure.
            return ""
        }

        fun hashBytes(bytes: ByteArray, algo: HashAlgorithm): String {
            return try {
                val messageDigest = MessageDigest.getInstance(algo.algo)
                val digest = messageDigest.digest(bytes)
                toHex(digest)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                ""
            } catch (e: NullPointerException) {
                e.printStackTrace()
                ""
            }
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun toHex(bytes: ByteArray): String {
            val hexBuilder = StringBuffer()
            for (b in bytes) {
                // Masking with 0xFF reads the signed byte as 0..255, so -1 becomes ff rather than
                // ffffffff; a single digit gets a leading zero, so 10 gives 0a.
                var hex = Integer.toHexString(0xFF and b.toInt())
                if (hex.length < 2) {
                    hex = "0$hex"
                }
                hexBuilder.append(hex)
            }
            return hexBuilder.toString()
        }
    }
}
