/*
 * Renders one lazy-list row per archive audio entry by wrapping ArchiveAudioCard in a full-width
 * Card that gets the shared detail, view model and UI state.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ru.syvirel.app.data.ArchiveAudio
import ru.syvirel.app.data.ArchiveDetail

class ArchiveAudioItem(
    private val items: List<ArchiveAudio>,
    private val detail: ArchiveDetail,
    private val model: ArchiveViewModel,
    private val state: State<ArchiveUiState>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must fall within items, or this lookup throws.
        val audio = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            ArchiveAudioCard(detail, audio, model, state)
        }
    }
}
