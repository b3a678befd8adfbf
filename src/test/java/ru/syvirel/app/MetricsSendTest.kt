/*
 * Runs the metrics sender against the stub server and checks what each reply does to the queued
 * listening events. Success removes them and rejections drop them for good. A 429 or any other
 * failure blocks the whole queue for a computed delay, and stale events are discarded. Every case
 * starts from an empty, unblocked outbox.
 */
package ru.syvirel.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.metrics.ArchiveMetrics
import ru.syvirel.app.metrics.MetricsStore
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class MetricsSendTest {
    private val store = MetricsStore(ApplicationProvider.getApplicationContext<Context>())

    private fun queue(key: String, startedAt: Instant = Instant.now()) = store.queue(key, "listening", JSONObject().put("session_id", key)
        .put("episode_id", 1).put("audio_id", 2).put("started_at", startedAt.toString()).put("listened_ms", 1000).put("source", "android"))

    /** A queue that holds only these events, and no block. */
    private fun fresh(vararg keys: String) {
        store.writableDatabase.delete("outbox", null, null)
        store.blockUntil(0)
        keys.forEach { queue(it) }
    }

    /** One pass of send(), with the stub answering [status]; gives how long the queue is blocked from now. */
    private fun pass(status: Int? = null, retryAfter: String? = null): Long {
        // The stub's next answer for the metrics host is queued before the send starts; with no
        // status the stub answers normally.
        status?.let { failNext("archive-api.example", it, retryAfter = retryAfter) }
        var done = false
        ArchiveMetrics.runBackground { done = true }
        until { done }
        // The ranges below, such as 25 000..30 000, allow for the time spent between the block
        // being set and this subtraction.
        return store.blockedUntil() - System.currentTimeMillis()
    }

    private fun sent(key: String) = StubServer.accepted.any { it.getJSONObject("body").optString("session_id") == key }
    private fun pending() = store.pending(Long.MAX_VALUE)

    @Test
    fun theAnswerToEachEventDecidesWhatHappensToIt() {
        StubServer.install()
        fresh("ok")
        pass()
        assertTrue(sent("ok") && pending().isEmpty())

        // A 200 without "accepted": true is retried like any other failure, and blocks the queue.
        fresh("a-unconfirmed", "b-next")
        assertTrue(pass(200) in 25_000..30_000)
        // Sorted by key, the failed first event has one attempt and the second none: sending stops
        // at the first failure.
        assertEquals(listOf(1, 0), pending().sortedBy { it.key }.map { it.attempts })
        assertFalse(sent("b-next"))

        for (status in listOf(400, 403, 404, 409, 413, 422)) {
            fresh("rejected")
            pass(status)
            // Queueing the same key again still leaves the queue empty, so a rejected key is
            // remembered; deleting the rejected table's rows lets the next status start clean.
            queue("rejected")
            assertTrue("$status", pending().isEmpty())
            store.writableDatabase.delete("rejected", null, null)
        }

        // 429 waits as long as Retry-After says, in seconds or as a date, and at least the backoff.
        fresh("busy")
        assertTrue(pass(429, "120") in 115_000..120_000)
        fresh("busy")
        assertTrue(pass(429, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().plusSeconds(600).atOffset(ZoneOffset.UTC))) in 590_000..600_000)
        fresh("busy")
        // 5 s is shorter than the 30 s backoff, so the backoff wins.
        assertTrue(pass(429, "5") in 25_000..30_000)

        // Other failures back off, doubling from 30 s up to one hour.
        fresh("down")
        repeat(2) { store.retry(pending().single(), 0) }
        // Two recorded failures plus this one: 30 s doubled twice is 120 s.
        assertTrue(pass(503) in 115_000..120_000)
        repeat(5) { store.retry(pending().single(), 0) }
        // Lifts the 120 s block from the previous pass so that this pass actually sends.
        store.blockUntil(0)
        // Seven earlier failures would give 30 s × 2⁷ = 3 840 s, which is capped at 3 600 s.
        assertTrue(pass(503) in 3_590_000..3_600_000)

        // Events older than 30 days are dropped unsent.
        fresh()
        queue("old", Instant.now().minus(Duration.ofDays(31)))
        pass()
        assertFalse(sent("old"))
        assertTrue(pending().isEmpty())
    }
}
