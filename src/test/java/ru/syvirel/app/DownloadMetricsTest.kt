/*
 * Checks which downloads reach the metrics server: one that finishes with the expected bytes is
 * reported once, and one with other bytes or a failed status is not. Downloads start from the
 * episode screen, the background pass runs directly through ArchiveMetrics.runBackground, and sent
 * records are read back from the stub server. After every pass the test checks the rows left in
 * MetricsStore.
 */
package ru.syvirel.app

import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.syvirel.app.metrics.ArchiveMetrics
import ru.syvirel.app.metrics.MetricsStore
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class DownloadMetricsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Getters, so every use reads the current application context and its DownloadManager shadow.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val downloads get() = shadowOf(context.getSystemService(DownloadManager::class.java))

    /**
     * Bodies of all records the server accepted for the downloads endpoint, in the order they
     * came.
     */
    private fun completed() = StubServer.accepted.filter { it.getString("endpoint") == "downloads" }.map { it.getJSONObject("body") }

    /** What the app's 30-second loop does. */
    private fun reconcileAndSend() {
        var done = false
        // The pass reports its end through the callback, and until waits for that flag.
        ArchiveMetrics.runBackground { done = true }
        until { done }
    }

    /** Starts the first part not yet downloading. */
    private fun download(): DownloadManager.Request {
        val before = MetricsStore(context).rows("downloads").size
        // Buttons of parts already started no longer bear this text, so index 0 moves on with each
        // call.
        compose.onAllNodesWithText("Скачать")[0].performClick()
        // The row is saved first and bound to its DownloadManager id after the enqueue.
        until { MetricsStore(context).rows("downloads").let { it.size > before && it.all { row -> row.getLong("job_id") >= 0 } } }
        // The highest job_id is taken as the request that was just enqueued.
        return downloads.getRequest(MetricsStore(context).rows("downloads").maxOf { it.getLong("job_id") })
    }

    @Test
    fun aVerifiedDownloadIsReportedOnceAndOthersAreNot() {
        DownloadedFiles.register()
        launchApp().use {
            compose.openEpisode("Песни о дороге")
            val first = download()
            val second = download()
            reconcileAndSend()
            assertEquals(2, MetricsStore(context).rows("downloads").size)
            // Before the files are complete, a pass keeps both rows and reports nothing.
            assertEquals(0, completed().size)
            // The first completes and verifies; the second completes with other bytes.
            DownloadedFiles.complete(first)
            DownloadedFiles.complete(second)
            // One extra byte makes the second file differ from what is expected, so it fails
            // verification.
            DownloadedFiles.files[shadowOf(second).id]!!.appendBytes(byteArrayOf(0))
            reconcileAndSend()
            val record = completed().single()
            assertEquals(listOf(1, 11, 111, "android", "completed"), listOf("episode_id", "version_id", "audio_id", "source", "phase").map(record::get))
            // The report's download_id is the one carried in the first request's link.
            assertTrue(shadowOf(first).uri.toString().contains("download_id=" + record.getString("download_id")))
            // Both rows are gone after the pass: the verified one after its report, the other
            // without one.
            assertEquals(0, MetricsStore(context).rows("downloads").size)
        }
        launchApp().use {
            compose.openEpisode("Вечер у камина")
            shadowOf(download()).status = DownloadManager.STATUS_FAILED
            reconcileAndSend()
            // The failed download adds no report, so only the earlier one remains.
            assertEquals(1, completed().size)
            assertEquals(0, MetricsStore(context).rows("downloads").size)
        }
    }
}
