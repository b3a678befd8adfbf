/*
 * Equalizer state; bands default to the flat list from defaultEqualizerBands().
 */
package ru.syvirel.app.playback

data class EqualizerUiState(
    val supported: Boolean = true,
    val enabled: Boolean = false,
    val bands: List<EqualizerBandState> = defaultEqualizerBands(),
    val sessionAttached: Boolean = false
)
