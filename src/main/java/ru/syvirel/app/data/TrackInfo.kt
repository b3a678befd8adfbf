/*
 * Holds a track title with an optional subtitle and time label.
 */
package ru.syvirel.app.data

data class TrackInfo(
    val title: String,
    val subtitle: String? = null,
    val timeLabel: String? = null,
)
