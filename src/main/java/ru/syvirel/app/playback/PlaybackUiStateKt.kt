@file:JvmName("PlaybackUiStateKt")

package ru.syvirel.app.playback

/**
 * Flat preset with five bands at level 0, each allowed from -1500 to 1500.
 */
fun defaultEqualizerBands(): List<EqualizerBandState> = listOf(
    EqualizerBandState(0, "60Hz", 0, -1500, 1500),
    EqualizerBandState(1, "230Hz", 0, -1500, 1500),
    EqualizerBandState(2, "910Hz", 0, -1500, 1500),
    EqualizerBandState(3, "3600Hz", 0, -1500, 1500),
    EqualizerBandState(4, "14000Hz", 0, -1500, 1500)
)
