/*
 * Fetches an image over HTTP on the calling thread and decodes it into a downsampled Bitmap,
 * returning null on any exception. Bytes are buffered up to 8 MiB, the bounds are read to pick a
 * power-of-two sample size, and then the real decode runs.
 */
package ru.syvirel.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

private const val MAX_ARCHIVE_COVER_BYTES = 8 * 1024 * 1024
private const val MAX_ARCHIVE_COVER_DIMENSION = 1200

internal fun loadArchiveBitmap(url: String): Bitmap? = runCatching {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 15_000
    }
    try {
        val bytes = connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                // This check runs before each write, so the buffer never grows past the cap. The
                // exception it throws is caught by runCatching, which yields null.
                require(output.size() + size <= MAX_ARCHIVE_COVER_BYTES)
                output.write(buffer, 0, size)
            }
            output.toByteArray()
        }
        require(bytes.size <= MAX_ARCHIVE_COVER_BYTES)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This call reads only the dimensions. If the bytes are not a decodable image, both sizes
        // stay at -1, the loop leaves sample at 1, and the final decode returns null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Halve the resolution until the longer side fits the limit
        var sample = 1
        // Example: for a 3000 by 2000 image, 3000 exceeds 1200, then 1500 exceeds 1200, then 750
        // fits, so sample becomes 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_ARCHIVE_COVER_DIMENSION) {
            sample *= 2
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    } finally {
        connection.disconnect()
    }
}.getOrNull()
