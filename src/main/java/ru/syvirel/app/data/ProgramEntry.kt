/*
 * Describes one schedule slot, where the end time and its label may be absent.
 */
package ru.syvirel.app.data

data class ProgramEntry(
    val title: String,
    val dateLabel: String,
    val timeLabel: String,
    val endTimeLabel: String? = null,
    val startEpochMillis: Long,
    val endEpochMillis: Long? = null,
)
