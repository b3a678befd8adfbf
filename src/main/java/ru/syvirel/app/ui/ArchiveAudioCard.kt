/*
 * Shows one audio entry of an archive episode: a heading with the part number, or a
 * single-recording label, plus the duration; a size line; and either a download button or a note
 * that download is unavailable. The button sends the audio id to the view model and reads the
 * shared UI state, so it stays disabled while the state is busy.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.syvirel.app.data.ArchiveAudio
import ru.syvirel.app.data.ArchiveDetail

@Composable
internal fun ArchiveAudioCard(
    detail: ArchiveDetail,
    audio: ArchiveAudio,
    model: ArchiveViewModel,
    state: State<ArchiveUiState>
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            (if (detail.audio.size > 1) "Часть ${audio.part} · " else "Запись · ") +
                duration(audio.durationMs),
            fontWeight = FontWeight.Bold
        )
        // Integer division by 1 MiB rounds down, so 5,000,000 bytes shows as 4 and anything under
        // 1 MiB shows as 0.
        Text(
            "${audio.sizeBytes / (1 shl 20)} МБ · MP3",
            style = MaterialTheme.typography.bodySmall
        )
        if (audio.downloadUrl != null) {
            OutlinedButton(
                onClick = { model.act(audio.id) },
                enabled = !state.value.busy
            ) { DownloadButtonLabel(detail, audio) }
        } else {
            Text(
                "Скачивание недоступно",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
