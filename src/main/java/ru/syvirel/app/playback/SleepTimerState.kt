/*
 * Immutable sleep-timer snapshot whose durations default to null and flags to false.
 */
package ru.syvirel.app.playback

data class SleepTimerState(
    val totalMillis: Long? = null,
    val remainingMillis: Long? = null,
    val isRunning: Boolean = false,
    val isFadingOut: Boolean = false,
)
