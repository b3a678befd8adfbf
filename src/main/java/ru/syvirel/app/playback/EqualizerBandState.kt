/*
 * Describes one equalizer band: index, label, level and allowed range.
 */
package ru.syvirel.app.playback

data class EqualizerBandState(
    val bandIndex: Short,
    val label: String,
    val level: Short,
    val minLevel: Short,
    val maxLevel: Short
)
