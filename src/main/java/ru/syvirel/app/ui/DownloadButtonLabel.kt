/*
 * Button label that names the part number only when the episode has more than one audio entry,
 * matching the card heading's rule.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.syvirel.app.data.ArchiveAudio
import ru.syvirel.app.data.ArchiveDetail

@Composable
internal fun RowScope.DownloadButtonLabel(
    detail: ArchiveDetail,
    audio: ArchiveAudio
) {
    Text(if (detail.audio.size > 1) "Скачать часть ${audio.part}" else "Скачать")
}
