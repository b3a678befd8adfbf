/*
 * Immutable snapshot of playback screen state: archive episode and part progress, position,
 * buffering, status text, sleep timer, equalizer and user settings.
 */
package ru.syvirel.app.playback

data class PlaybackUiState(
    val archiveEpisodeId: Int? = null,
    val archiveTitle: String? = null,
    val partIndex: Int = 0,
    val partCount: Int = 0,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val status: String = "",
    val nowPlaying: String? = null,
    val sleepTimer: SleepTimerState = SleepTimerState(),
    val equalizer: EqualizerUiState = EqualizerUiState(),
    val selectedBufferSeconds: Int = 30,
    val keepPlayingOnClose: Boolean = false,
    val smoothStartEnabled: Boolean = true,
    val autoStartEnabled: Boolean = false,
    val volume: Float = 0.8f
)

/**
 * Builds a new list on each call: five bands indexed 0 to 4, each at level 0 within -1500 to 1500,
 * so the default equalizer starts flat.
 */
fun defaultEqualizerBands(): List<EqualizerBandState> = listOf(
    EqualizerBandState(0, "60Hz", 0, -1500, 1500),
    EqualizerBandState(1, "230Hz", 0, -1500, 1500),
    EqualizerBandState(2, "910Hz", 0, -1500, 1500),
    EqualizerBandState(3, "3600Hz", 0, -1500, 1500),
    EqualizerBandState(4, "14000Hz", 0, -1500, 1500)
)
