/*
 * Holds one snapshot of radio screen state: playback, next and past tracks, schedule loading,
 * sleep timer and equalizer.
 */
package ru.syvirel.app.ui

import ru.syvirel.app.data.TrackInfo
import ru.syvirel.app.playback.EqualizerUiState
import ru.syvirel.app.playback.SleepTimerState

/**
 * Default values describe the state before the player connects and the first schedule loads.
 */
data class RadioUiState(
  val isPlaying: Boolean = false,
  val playbackStatus: String = "Подключаем плеер...",
  val nextTrack: TrackInfo? = null,
  val history: List<TrackInfo> = emptyList(),
  val isLoadingSchedule: Boolean = true,
  val scheduleError: String? = null,
  val lastUpdatedLabel: String? = null,
  val sleepTimer: SleepTimerState = SleepTimerState(),
  val equalizer: EqualizerUiState = EqualizerUiState(),
)
