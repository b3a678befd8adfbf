/*
 * Draws the archive screen in Compose. It has a browse view with search, two filter axes and paged
 * episode cards, and a detail view for one episode with recording versions and downloadable audio
 * parts. `state.detailOpen` from ArchiveViewModel switches between the two views. A player strip
 * above the list reads RadioPlaybackManager's shared playback state and sends seek, pause/resume
 * and part changes straight to it. List actions go to the view model, whose new state recomposes
 * the screen. Helpers format durations, dates and covers.
 */
package ru.syvirel.app.ui

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.syvirel.app.data.ArchiveOption
import ru.syvirel.app.playback.RadioPlaybackManager

/**
 * Collects both state flows in a lifecycle-aware way, so the strip and the list recompose whenever
 * either the view model or the playback manager publishes. The filter dialog is local UI state and
 * is not kept in the view model.
 */
@Composable
fun ArchiveScreen(model: ArchiveViewModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    val playback by RadioPlaybackManager.state().collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Holds which filter dialog is open: "series", "kind", or null when none is shown. The dialog
    // block at the end of the screen branches on these exact strings.
    val filterDialog = remember { mutableStateOf<String?>(null) }

    // While a detail is open, system Back returns to the list through `close()` instead of leaving
    // the screen. When no detail is open, the handler is disabled and Back behaves as usual.
    BackHandler(enabled = state.detailOpen) { model.close() }

    Column(modifier = Modifier.fillMaxSize()) {
        // The player strip appears only while the playback manager reports an archive episode id.
        // Live radio playback therefore shows no strip here.
        if (playback.archiveEpisodeId != null) {
            Surface(tonalElevation = 8.dp) {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Tapping the title opens the detail of the playing episode. `playback` is a
                    // delegated property, so the null check above does not smart-cast it, and
                    // `checkNotNull` reads the id again.
                    Text(
                        playback.archiveTitle.orEmpty(),
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        modifier = Modifier.clickable { model.open(checkNotNull(playback.archiveEpisodeId)) },
                    )
                    // The part prefix appears only for multi-part episodes. For example, partIndex
                    // 1 with partCount 3 at 65 s of 45 min reads "Часть 2 из 3 · 1:05 / 45:00".
                    Text(
                        ((if (playback.partCount > 1) "Часть ${playback.partIndex + 1} из ${playback.partCount} · " else "") +
                            "${duration(playback.positionMs)} / ${duration(playback.durationMs)}"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The draft holds the thumb position while the user drags; null means the
                    // slider follows live playback. Because it is keyed on part index and episode
                    // id, an unfinished drag is dropped when either changes.
                    val seekDraft = remember(playback.partIndex, playback.archiveEpisodeId) { mutableStateOf<Float?>(null) }
                    // The live position is clamped to 0..duration, with duration floored at 1 ms
                    // so the range is never empty. For example, durationMs 0 gives range 0..1, and
                    // the slider is disabled.
                    val shownPosition = seekDraft.value ?: playback.positionMs.toFloat().coerceIn(
                        0f,
                        playback.durationMs.coerceAtLeast(1L).toFloat(),
                    )
                    // Seeking happens once on release, not on every move. Clearing the draft
                    // afterwards hands the thumb back to the live position.
                    Slider(
                        value = shownPosition,
                        onValueChange = { seekDraft.value = it },
                        enabled = playback.durationMs > 0L,
                        valueRange = 0f..playback.durationMs.coerceAtLeast(1L).toFloat(),
                        onValueChangeFinished = {
                            seekDraft.value?.let { RadioPlaybackManager.seekArchive(it.toLong()) }
                            seekDraft.value = null
                        },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        if (playback.partCount > 1) {
                            // Going back is enabled only after the first part (partIndex > 0).
                            ArchiveTextButton({ RadioPlaybackManager.changeArchivePart(-1) }, enabled = playback.partIndex > 0) {
                                Icon(Icons.Rounded.SkipPrevious, "Предыдущая часть")
                            }
                        }
                        // The label shows "Пауза" while playing or buffering. Either way, the same
                        // toggle call is sent.
                        Button({ RadioPlaybackManager.toggleArchive() }) {
                            Text(if (playback.isPlaying || playback.isBuffering) "Пауза" else "Продолжить")
                        }
                        if (playback.partCount > 1) {
                            // Going forward is enabled while another part exists. For example,
                            // index 2 of 3 parts gives 3 < 3, which is false, so the button is
                            // disabled.
                            ArchiveTextButton(
                                { RadioPlaybackManager.changeArchivePart(1) },
                                enabled = playback.partIndex + 1 < playback.partCount,
                            ) { Icon(Icons.Rounded.SkipNext, "Следующая часть") }
                        }
                    }
                    if (playback.status.isNotBlank()) Text(playback.status, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    // Weight 1f lets the list fill whatever height the player strip leaves below it.
    LazyColumn(
        modifier = Modifier.weight(1f),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                if (state.detailOpen) "Передача из архива" else "Архив",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
        }
        // The search box, filter buttons and result count are shown only in the browse view. Each
        // keystroke goes to `model.search`, and the clear icon searches for the empty string.
        if (!state.detailOpen) item {
            OutlinedTextField(
                value = state.query,
                onValueChange = { model.search(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название передачи") },
                trailingIcon = {
                    if (state.query.isNotEmpty()) {
                        ArchiveTextButton({ model.search("") }) { Icon(Icons.Rounded.Clear, "Очистить поиск") }
                    }
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = MaterialTheme.colorScheme.onSurface,
                    focusedBorderColor = MaterialTheme.colorScheme.onSurface,
                    focusedLabelColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each filter button shows the name of the selected option. It falls back to the
                // "all" label when the id is null or not found in the loaded options.
                OutlinedButton({ filterDialog.value = "series" }, modifier = Modifier.weight(1f)) {
                    Text(state.filters.series.find { it.id == state.seriesId }?.name ?: "Все циклы", maxLines = 2)
                }
                OutlinedButton({ filterDialog.value = "kind" }, modifier = Modifier.weight(1f)) {
                    Text(state.filters.kinds.find { it.id == state.kindId }?.name ?: "Все виды", maxLines = 2)
                }
            }
            Text("Найдено: ${state.total}", style = MaterialTheme.typography.bodySmall)
        }
        if (!state.detailOpen) state.error?.let { error ->
            item {
                Text(error, color = MaterialTheme.colorScheme.error)
                // Retry calls `more()` once at least one page is loaded (page > 0) and `refresh()`
                // otherwise.
                ArchiveTextButton({ if (state.page > 0) model.more() else model.refresh() }) {
                    Text("Повторить")
                }
            }
        }
        // The empty-result hint appears only when nothing is loading and there is no error. This
        // avoids a flash of "not found" during a fetch.
        if (!state.detailOpen && !state.loading && state.error == null && state.episodes.isEmpty()) {
            item { Text("Передачи не найдены. Сбросьте фильтры или попробуйте другое слово.") }
        }
        // Cards are keyed by episode id, so rows keep their identity when more pages are appended.
        if (!state.detailOpen) items(state.episodes, key = { it.id }) { episode ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { model.open(episode.id) },
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            ) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(96.dp)) {
                        ArchiveCover(episode.coverUrl, episode.title)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(episode.title, style = MaterialTheme.typography.titleMedium, maxLines = 2)
                        // The meta line joins series, formatted date and duration with " · ". A
                        // blank series or a null date is dropped by `listOfNotNull`, while the
                        // duration is always present.
                        Text(
                            listOfNotNull(episode.series.ifBlank { null }, dateLabel(episode.date), duration(episode.durationMs)).joinToString(" · "),
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("›")
                }
            }
        }
        // The detail view shows the back button, a loading bar, any error with retry, and then the
        // content once `state.detail` is non-null.
        if (state.detailOpen) {
            item { ArchiveTextButton(model::close) { Text("Назад") } }
            if (state.detailLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            state.detailError?.let { error ->
                item {
                    Text(error, color = MaterialTheme.colorScheme.error)
                    ArchiveTextButton({ model.retryDetail() }, enabled = !state.busy) { Text("Повторить") }
                }
            }
            state.detail?.let { detail ->
                item {
                    ArchiveCover(detail.episode.coverUrl, detail.episode.title)
                    Text(detail.episode.title, style = MaterialTheme.typography.titleLarge)
                    Text(listOfNotNull(dateLabel(detail.episode.date), duration(detail.episode.durationMs)).joinToString(" · "))
                }
                // Version chips appear only when there is more than one version. Choosing a chip
                // reopens the same episode with that version id.
                if (detail.versions.size > 1) {
                    item {
                        Text("Версия записи", style = MaterialTheme.typography.titleSmall)
                        for (version in detail.versions) {
                            // A chip counts as selected only when `versionId` is non-null. With a
                            // null id, no chip is highlighted even if some version id could equal
                            // null.
                            FilterChip(
                                selected = detail.versionId != null && version.id == detail.versionId,
                                onClick = { model.open(detail.episode.id, version.id) },
                                label = { Text(version.label) },
                                enabled = !state.busy,
                            )
                        }
                    }
                }
                item {
                    // `act()` with no part id backs the "listen from start" action. It is disabled
                    // while busy or when this version has no audio parts.
                    Button(
                        { model.act() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy && detail.audio.isNotEmpty(),
                    ) {
                        Text(if (state.busy) "Подождите…" else "Слушать с начала")
                    }
                    if (detail.audio.isEmpty()) {
                        Text("У этой версии нет доступного аудио. Если есть другие версии, выберите одну из них.")
                    }
                }
                state.notice?.let { notice ->
                    item { Text(notice) }
                }
                // Each part card shows its size, download state, progress and actions. Keys carry
                // a "part-" prefix over the part id.
                items(detail.audio, key = { "part-${it.id}" }) { part ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("Часть ${part.part}", style = MaterialTheme.typography.titleMedium)
                                    // Sizes are converted to MiB, rounded to a whole number from
                                    // 10 up and shown with one decimal below that. For example,
                                    // 31_457_280 bytes gives "30" and 5_242_880 bytes gives "5.0".
                                    Text(
                                        "${duration(part.durationMs)} · ${(part.sizeBytes / 1_048_576f).let { if (it >= 10f) it.roundToInt().toString() else "%.1f".format(it) } } МБ",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                when {
                                    // The order of checks matters: a saved file outranks a pending
                                    // download, which outranks the "failed" and "queued" statuses.
                                    // Any other status shows no badge.
                                    part.local != null -> Text("Сохранено", color = MaterialTheme.colorScheme.primary)
                                    part.pending -> Text("Скачивается")
                                    part.status == "failed" -> Text("Ошибка", color = MaterialTheme.colorScheme.error)
                                    part.status == "queued" -> Text("В очереди")
                                    else -> Unit
                                }
                            }
                            if (part.local == null && part.pending) {
                                // The size is floored at 1 so the division never divides by zero,
                                // and the fraction is clamped to 0..1. For example, progress
                                // 2_621_440 of 10_485_760 gives 0.25, shown as "25% · 2.5 из 10
                                // МБ".
                                val total = part.sizeBytes.coerceAtLeast(1L)
                                val progress = (part.progress / total.toFloat()).coerceIn(0f, 1f)
                                LinearProgressIndicator(
                                    progress = { progress },
                                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                )
                                val percent = (progress * 100).roundToInt()
                                Text(
                                    "$percent% · ${(part.progress / 1_048_576f).let { if (it >= 10f) it.roundToInt().toString() else "%.1f".format(it) } } из ${(part.sizeBytes / 1_048_576f).let { if (it >= 10f) it.roundToInt().toString() else "%.1f".format(it) } } МБ",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Every state sends the same `act(part.id)`. The label follows the
                                // same priority as the badge, so a saved part reads "Слушать" even
                                // if its status says failed.
                                Button({ model.act(part.id) }, enabled = !state.busy) {
                                    Text(
                                        when {
                                            part.local != null -> "Слушать"
                                            part.pending -> "Фоновая загрузка"
                                            part.status == "failed" -> "Повторить"
                                            part.status == "queued" -> "В очереди"
                                            else -> "Скачать"
                                        }
                                    )
                                }
                                // Remove is offered only for a pending or saved part. It reads
                                // "Удалить" for a saved file and "Отменить" for a running
                                // download.
                                if (part.pending || part.local != null) {
                                    OutlinedButton({ model.remove(part.id) }, enabled = !state.busy) {
                                        Text(if (part.local != null) "Удалить" else "Отменить")
                                    }
                                }
                            }
                        }
                    }
                }
                item {
                    OutlinedButton({
                        // Opens the system downloads screen. If `startActivity` throws, for
                        // example because no activity handles the intent, a toast names the folder
                        // instead.
                        runCatching { context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)) }.getOrElse {
                            Toast.makeText(context, "Файлы находятся в папке Загрузки/Bard-Radio", Toast.LENGTH_LONG).show()
                        }
                    }) { Text("Открыть загрузки") }
                }
                if (detail.description.isNotBlank()) item { Text(detail.description, style = MaterialTheme.typography.bodyMedium) }
            }
        }
        // Paging controls belong to the browse view. The bar shows while loading, and "Показать
        // ещё" appears only when more pages remain (page < lastPage) and there is no error.
        if (!state.detailOpen && state.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        if (!state.detailOpen && !state.loading && state.page < state.lastPage && state.error == null) {
            item { Button({ model.more() }, modifier = Modifier.fillMaxWidth()) { Text("Показать ещё") } }
        }
        // Refresh is disabled during a load, so requests are not stacked.
        if (!state.detailOpen) item { ArchiveTextButton({ model.refresh() }, enabled = !state.loading) { Text("Обновить список") } }
    }
    }
    // The same dialog serves both axes; `axis` is the string stored by the filter buttons.
    filterDialog.value?.let { axis ->
        val options = if (axis == "series") state.filters.series else listOf(ArchiveOption(0, "Без вида")) + state.filters.kinds
        AlertDialog(
            onDismissRequest = { filterDialog.value = null },
            confirmButton = { ArchiveTextButton({ filterDialog.value = null }) { Text("Готово") } },
            title = { Text(if (axis == "series") "Цикл передач" else "Вид передачи") },
            text = {
                LazyColumn {
                    item {
                        ArchiveTextButton({
                            // Reset clears only the current axis and passes the other axis's
                            // current id through unchanged. The dialog then closes.
                            if (axis == "series") model.filter(null, state.kindId) else model.filter(state.seriesId, null)
                            filterDialog.value = null
                        }) { Text("Сбросить") }
                    }
                    items(options.size) { index ->
                        val item = options[index]
                        ArchiveTextButton({
                            // Picking an option sets the current axis and keeps the other one,
                            // then closes the dialog.
                            if (axis == "series") model.filter(item.id, state.kindId) else model.filter(state.seriesId, item.id)
                            filterDialog.value = null
                        }) { Text(item.name) }
                    }
                }
            },
        )
    }
}

/**
 * `produceState` is keyed on the url, so a new url restarts loading. It first resets the value to
 * null so the previous cover is not shown for the new url. The bitmap is decoded on
 * `Dispatchers.IO`. With no url or a null result, a text placeholder is shown instead of an image.
 */
@Composable private fun ArchiveCover(url: String?, title: String) {
    val bitmap = produceState<Bitmap?>(null, url) {
        value = null
        url?.let { value = withContext(Dispatchers.IO) { loadArchiveBitmap(it) } }
    }.value
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(),
            title,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
        )
    } else {
        Text("Бард-Радио · Архив", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(vertical = 12.dp))
    }
}

/**
 * Negative input is clamped to zero and the value is truncated to whole seconds. Hours appear only
 * from one hour up. For example, 3_725_000 ms gives "1:02:05" and 65_000 ms gives "1:05".
 */
fun duration(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1_000L
    return if (seconds >= 3_600L) "%d:%02d:%02d".format(seconds / 3_600L, seconds / 60L % 60L, seconds % 60L)
    else "%d:%02d".format(seconds / 60L, seconds % 60L)
}

/**
 * Parses an ISO `yyyy-MM-dd` string and re-formats it as `dd.MM.yyyy`. A string that fails to
 * parse is returned unchanged, and null stays null so callers' `listOfNotNull` can drop it.
 */
fun dateLabel(raw: String?): String? =
    raw?.let { runCatching { LocalDate.parse(it).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault(it) }

/**
 * Wraps TextButton with onSurface content color so icons and labels match the theme's surface
 * text. It is internal, so other files in the module can use it.
 */
@Composable internal fun ArchiveTextButton(onClick: () -> Unit, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    TextButton(
        onClick,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        content = content,
    )
}
