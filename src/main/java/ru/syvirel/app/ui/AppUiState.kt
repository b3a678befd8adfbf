/*
 * Bundles playback, track lists, schedule, blog, sleep-timer, equalizer and settings state into
 * one immutable value. Its defaults give the starting state: schedule loading with no error,
 * nothing playing, 30-second buffer, volume 0.8 and smooth start on.
 */
package ru.syvirel.app.ui

import ru.syvirel.app.data.BlogPost
import ru.syvirel.app.data.ProgramEntry
import ru.syvirel.app.data.TrackInfo
import ru.syvirel.app.playback.EqualizerUiState
import ru.syvirel.app.playback.SleepTimerState

/**
 * As a data class, it is changed through copy(), which builds a new instance and leaves the old
 * one as it was; equality compares every field.
 */
data class AppUiState(
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val playbackStatus: String = "",
    val currentTrack: TrackInfo? = null,
    val nextTracks: List<TrackInfo> = emptyList(),
    val history: List<TrackInfo> = emptyList(),
    val upcomingPrograms: List<ProgramEntry> = emptyList(),
    val blogPosts: List<BlogPost> = emptyList(),
    val isLoadingSchedule: Boolean = true,
    val scheduleError: String? = null,
    val lastUpdatedLabel: String? = null,
    val sleepTimer: SleepTimerState = SleepTimerState(),
    val equalizer: EqualizerUiState = EqualizerUiState(),
    val selectedBufferSeconds: Int = 30,
    val keepPlayingOnClose: Boolean = false,
    val smoothStartEnabled: Boolean = true,
    val autoStartEnabled: Boolean = false,
    val volume: Float = 0.8f,
    val batteryOptimizationIgnored: Boolean = false,
)
