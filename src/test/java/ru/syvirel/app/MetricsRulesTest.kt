/*
 * Checks the metrics rules without the UI. It covers how ListeningClock credits time and splits
 * sessions, how MetricsStore merges queued events that share a key, how MetricsProtocol.verify
 * compares length and SHA-256, and how ArchiveMetrics reads a Retry-After value.
 */
package ru.syvirel.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.metrics.ArchiveMetrics
import ru.syvirel.app.metrics.ListeningClock
import ru.syvirel.app.metrics.ListeningTarget
import ru.syvirel.app.metrics.MetricsProtocol
import ru.syvirel.app.metrics.MetricsStore

@RunWith(AndroidJUnit4::class)
class MetricsRulesTest {
    private val hour = 3_600_000L
    private val part = ListeningTarget(1, 11, 111)

    /**
     * Milliseconds credited in a session under the key "111"; optLong gives 0 when nothing was
     * credited.
     */
    private fun listened(session: JSONObject) = session.getJSONObject("amounts").optLong("111")

    @Test
    fun theClockCreditsOnlyPlayingTimeWithinTheCaps() {
        val clock = ListeningClock()
        val session = clock.sample(part, true, 0, 0).single()
        // From 0 to 5 000 while playing credits 5 000. The next sample follows a pause, so the
        // jump to 65 000 adds nothing, and 65 000 to 75 000 adds 10 000, giving 15 000.
        clock.sample(part, false, 5_000, 5_000)
        clock.sample(part, true, 65_000, 65_000)
        clock.sample(part, true, 75_000, 75_000)
        assertEquals(15_000, listened(session))
        // A session takes credit for 24 hours from its start: of 5 minutes played up to 23:59, one counts.
        clock.sample(part, false, 75_000 + 5 * 60_000, 24 * hour - 60_000)
        assertEquals(75_000, listened(session))
    }

    @Test
    fun aNewSessionStartsAfter30IdleMinutesOrWhenTheClockWentBack() {
        val sessions = mutableMapOf<String, JSONObject>()
        val clock = ListeningClock(sessions)
        fun id() = sessions.getValue(part.key).getString("session_id")
        clock.sample(part, true, 0, 0)
        clock.sample(part, false, 1_000, 1_000)
        val first = id()
        // The wall gap from the paused sample at 1 000 is 29 minutes, under the 30 minute limit,
        // so the session continues.
        clock.sample(part, true, 2_000, 1_000 + 29 * 60_000)
        clock.sample(part, false, 3_000, 2_000 + 29 * 60_000)
        assertEquals(first, id())
        // Here the gap from 2 000 + 29 min is exactly 30 minutes, which already starts a new
        // session.
        clock.sample(part, true, 4_000, 2_000 + 59 * 60_000)
        val second = id()
        assertNotEquals(first, second)
        // A wall time of 0 is earlier than the last sample, which also forces a new session.
        clock.sample(part, true, 5_000, 0)
        assertNotEquals(second, id())
    }

    @Test
    fun theQueueKeepsACompletedRecordAndTheLongerListening() {
        val store = MetricsStore(ApplicationProvider.getApplicationContext<Context>())
        fun queued() = JSONObject(store.pending(Long.MAX_VALUE).single().payload)
        store.queue("l", "listening", JSONObject().put("listened_ms", 5_000))
        // Same key "l": the 3 000 record does not replace the longer 5 000 one, while 8 000 does.
        store.queue("l", "listening", JSONObject().put("listened_ms", 3_000))
        assertEquals(5_000, queued().getLong("listened_ms"))
        store.queue("l", "listening", JSONObject().put("listened_ms", 8_000))
        assertEquals(8_000, queued().getLong("listened_ms"))
        store.writableDatabase.delete("outbox", null, null)
        store.queue("d", "downloads", JSONObject().put("phase", "completed"))
        // For downloads a completed record is kept even against a later started one that carries
        // listened_ms.
        store.queue("d", "downloads", JSONObject().put("phase", "started").put("listened_ms", 9))
        assertEquals("completed", queued().getString("phase"))
    }

    @Test
    fun verifyChecksSizeAndHash() {
        val bytes = ByteArray(100_000) { it.toByte() }
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertTrue(MetricsProtocol.verify(bytes.inputStream(), 100_000, hash))
        // A null hash checks the length alone; a wrong length either way, or an empty stream,
        // fails.
        assertTrue(MetricsProtocol.verify(bytes.inputStream(), 100_000, null))
        assertFalse(MetricsProtocol.verify(bytes.inputStream(), 100_000, hash.replace('a', 'b')))
        assertFalse(MetricsProtocol.verify(bytes.inputStream(), 100_001, null))
        assertFalse(MetricsProtocol.verify(bytes.inputStream(), 99_999, null))
        assertFalse(MetricsProtocol.verify(ByteArray(0).inputStream(), 0, null))
    }

    @Test
    fun retryAfterIsReadAsSecondsOrAsADate() {
        // 100 000 s is about 27.8 hours, so it is capped at one day, 86 400 000 ms; negative,
        // unreadable or absent values give 0.
        assertEquals(86_400_000, ArchiveMetrics.retryAfterMillis("100000", 0))
        assertEquals(0, ArchiveMetrics.retryAfterMillis("-5", 0))
        assertEquals(0, ArchiveMetrics.retryAfterMillis("soon", 0))
        assertEquals(0, ArchiveMetrics.retryAfterMillis(null, 0))
        // Measured from a now of 0, a date in 2030 lies decades ahead and is capped at the same
        // day.
        assertEquals(86_400_000, ArchiveMetrics.retryAfterMillis("Tue, 1 Jan 2030 00:00:00 GMT", 0))
    }
}
