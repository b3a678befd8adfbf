/*
 * Holds two helpers. merge keeps a completed record over a non-completed one, otherwise the record
 * with the larger listened_ms, with ties going to next. verify streams the input through SHA-256
 * and fails as soon as the byte count exceeds expectedSize. It passes only on an exact size and,
 * when a hash is given, a matching lowercase hex digest.
 */
package ru.syvirel.app.metrics

import java.io.InputStream
import java.security.MessageDigest
import org.json.JSONObject

object MetricsProtocol {
    fun merge(previous: JSONObject?, next: JSONObject): JSONObject = when {
        previous == null -> next
        previous.optString("phase") == "completed" && next.optString("phase") != "completed" -> previous
        previous.optLong("listened_ms") > next.optLong("listened_ms") -> previous
        else -> next
    }

    fun verify(input: InputStream, expectedSize: Long, expectedHash: String?): Boolean {
        if (expectedSize <= 0) return false
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        var bytes = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            bytes += count
            if (bytes > expectedSize) return false
            digest.update(buffer, 0, count)
        }
        val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
        return bytes == expectedSize && (expectedHash == null || expectedHash == hash)
    }
}
