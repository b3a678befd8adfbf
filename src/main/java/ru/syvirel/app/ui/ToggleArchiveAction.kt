/*
 * No-argument function object that forwards to the playback manager's archive toggle.
 */
package ru.syvirel.app.ui

import ru.syvirel.app.playback.RadioPlaybackManager

private class ToggleArchiveAction(
    private val playbackManager: RadioPlaybackManager
) : () -> Unit {
    override fun invoke() = playbackManager.toggleArchive()
}
