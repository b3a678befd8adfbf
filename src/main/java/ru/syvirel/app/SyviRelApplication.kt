/*
 * Starts archive metrics and then the playback manager once per process, before any activity is
 * created.
 */
package ru.syvirel.app

import android.app.Application

import ru.syvirel.app.metrics.ArchiveMetrics
import ru.syvirel.app.playback.RadioPlaybackManager

class SyviRelApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ArchiveMetrics.initialize(this)
        RadioPlaybackManager.initialize(this)
    }
}
