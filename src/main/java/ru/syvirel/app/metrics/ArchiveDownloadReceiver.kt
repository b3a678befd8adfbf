/*
 * Reacts to download-complete broadcasts by scheduling a one-off MetricsJobService job that waits
 * at least one second and needs any network.
 */
package ru.syvirel.app.metrics

import android.app.DownloadManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class ArchiveDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // Scheduling failures are swallowed, and reusing the fixed job id replaces any pending job
        // with that id instead of queuing another.
        runCatching {
            scheduler.schedule(
                JobInfo.Builder(
                    METRICS_JOB_ID,
                    ComponentName(context, MetricsJobService::class.java),
                ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1000)
                    .build(),
            )
        }
    }

    private companion object {
        const val METRICS_JOB_ID = 32602
    }
}
