/*
 * Follows one download from the episode screen to the metrics server through the background jobs.
 * A periodic, persisted job must already be scheduled, a completed-download broadcast must
 * schedule a one-off job, and running that job's service must send one completed record. The job
 * service is run by hand with parameters built through reflection, and the sent record is read
 * from the stub server.
 */
package ru.syvirel.app

import android.app.DownloadManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.syvirel.app.metrics.MetricsJobService
import ru.syvirel.app.metrics.MetricsStore
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class BackgroundMetricsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theJobsReportACompletedDownloadFromTheBackground() {
        DownloadedFiles.register()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // single fails the test if the periodic job is missing or scheduled twice.
        val periodic = scheduler.allPendingJobs.single { it.id == 32601 }
        assertTrue(periodic.isPeriodic && periodic.isPersisted)
        launchApp().use {
            compose.openEpisode("Вечер у камина")
            compose.onNodeWithText("Скачать").performClick()
            // The row's job_id becomes non-negative only once the download is bound to its
            // DownloadManager id.
            until { MetricsStore(context).rows("downloads").singleOrNull()?.getLong("job_id")?.let { it >= 0 } == true }
        }
        // The row outlives the closed app, so the background path can still find the download.
        val job = MetricsStore(context).rows("downloads").single().getLong("job_id")
        // The same id ties together the stored row, the shadowed request and the broadcast below.
        DownloadedFiles.complete(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(job))
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, job))
        // Gives the broadcast receiver time to schedule the one-off job before it is looked up.
        idle(100)
        val oneOff = scheduler.getPendingJob(32602)
        assertEquals(MetricsJobService::class.java.name, oneOff.service.className)
        // The system hands the job its parameters; their constructor is hidden, so they are made here.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val params = constructor.newInstance(*constructor.parameterTypes.map { type ->
            when (type) { Int::class.javaPrimitiveType -> 32602; Boolean::class.javaPrimitiveType -> false; else -> null }
        }.toTypedArray()) as JobParameters
        val service = Robolectric.buildService(MetricsJobService::class.java).create().get()
        // onStartJob returning true means the work goes on after the call, so the test waits for
        // the job to finish.
        assertTrue(service.onStartJob(params))
        until { shadowOf(service).isJobFinished }
        val record = StubServer.accepted.single { it.getString("endpoint") == "downloads" }.getJSONObject("body")
        // The record names the downloaded episode, version and part by their ids in the stub data,
        // with phase completed.
        assertEquals(listOf(2, 21, 211, "completed"), listOf("episode_id", "version_id", "audio_id", "phase").map(record::get))
    }
}
