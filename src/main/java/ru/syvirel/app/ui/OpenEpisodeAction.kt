/*
 * Function object that opens one episode by passing its id to the view model's open call.
 */
package ru.syvirel.app.ui

import ru.syvirel.app.data.ArchiveEpisode

private class OpenEpisodeAction(
    private val viewModel: ArchiveViewModel,
    private val episode: ArchiveEpisode
) : () -> Unit {
    override fun invoke() = viewModel.open(episode.id)
}
