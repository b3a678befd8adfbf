/*
 * Starts the metrics work, finishes the job without retry on callback, and requests rescheduling
 * if stopped.
 */
package ru.syvirel.app.metrics

import android.app.job.JobParameters
import android.app.job.JobService

class MetricsJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        ArchiveMetrics.runBackground { jobFinished(params, false) }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
