/*
 * Builds the scrollable player screen from one AppUiState snapshot and sends user actions back to
 * RadioViewModel through method references. PlayerTab stacks cards in a LazyColumn: playback
 * controls, the current and next track, broadcast history, the program schedule, a calendar button
 * and the equalizer. The cards defined here keep no state of their own. They read the passed state
 * and report changes through callbacks, so the screen changes only when the view model publishes a
 * new state.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.syvirel.app.R
import ru.syvirel.app.data.TrackInfo

/**
 * Orders the screen's cards top to bottom and wires the view model's togglePlayback,
 * refreshSchedule, setEqualizerEnabled and setBandLevel into the cards that trigger them.
 */
@Composable
fun PlayerTab(
    state: AppUiState,
    viewModel: RadioViewModel,
) {
    // Each card is a separate item, so the 20dp padding surrounds the whole list and the 16dp
    // spacing falls between cards, not inside them.
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            HeroCard(
                state = state,
                onTogglePlayback = viewModel::togglePlayback,
                onRefresh = viewModel::refreshSchedule
            )
        }

        item {
            // The empty label depends on loading: with currentTrack null, isLoadingSchedule true
            // shows the loading text, and false shows the no-data text.
            TrackSection(
                title = "Сейчас в эфире",
                info = state.currentTrack,
                emptyLabel = if (state.isLoadingSchedule) "Загружаем программу..." else "Данных пока нет"
            )
        }

        item {
            // Only the first upcoming track is shown; an empty nextTracks list gives null and
            // falls back to the empty label.
            TrackSection(
                title = "Далее в эфире",
                info = state.nextTracks.firstOrNull(),
                emptyLabel = if (state.isLoadingSchedule) "Загружаем программу..." else "Данных пока нет"
            )
        }

        item {
            HistorySection(
                history = state.history,
                isLoading = state.isLoadingSchedule,
                error = state.scheduleError,
                updatedLabel = state.lastUpdatedLabel
            )
        }

        item { ProgramScheduleSection(programs = state.upcomingPrograms, isLoading = state.isLoadingSchedule) }

        item { CalendarButton() }

        item {
            EqualizerSection(
                state = state,
                onEnabledChange = viewModel::setEqualizerEnabled,
                onBandChange = viewModel::setBandLevel
            )
        }
    }
}

/**
 * Lays out three rows of content: the playback status with a schedule refresh button, the station
 * image, and the play or pause button beside the sleep timer status.
 */
@Composable
private fun HeroCard(
    state: AppUiState,
    onTogglePlayback: () -> Unit,
    onRefresh: () -> Unit
) {
    SectionCard(
        title = "Bard-Radio",
        subtitle = "Интернет-радиостанция авторской песни"
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = state.playbackStatus,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = onRefresh) {
                Icon(Icons.Rounded.Refresh, contentDescription = "Обновить расписание")
            }
        }

        // FillWidth scales the image to the card width and keeps its aspect ratio, so its height
        // follows the width.
        Image(
            painter = painterResource(id = R.drawable.bard_radio_v39),
            contentDescription = "Bard-Radio",
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp)),
            contentScale = ContentScale.FillWidth
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                onClick = onTogglePlayback,
                modifier = Modifier.height(56.dp),
                shape = RoundedCornerShape(20.dp)
            ) {
                // The icon and the label both key off isPlaying, so they switch together; the icon
                // has no description because the text beside it names the action.
                Icon(
                    imageVector = if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = null
                )
                Spacer(modifier = Modifier.size(8.dp))
                Text(if (state.isPlaying) "Пауза" else "Слушать")
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (state.sleepTimer.isRunning) {
                    // A running timer with a null remainingMillis still shows a line, with 0
                    // passed to duration.
                    Text(
                        "Таймер: ${duration(state.sleepTimer.remainingMillis ?: 0L)}",
                        color = MaterialTheme.colorScheme.tertiary
                    )
                }
                // This check is separate from the running check, so the countdown and the fade-out
                // note can appear together.
                if (state.sleepTimer.isFadingOut) {
                    Text("Плавное затухание...", color = MaterialTheme.colorScheme.tertiary)
                }
            }
        }
    }
}

/**
 * Shows the emptyLabel when info is null. Otherwise it shows the title, then the subtitle and time
 * label only when they are non-null and not blank, so a value of only spaces is skipped.
 */
@Composable
private fun TrackSection(
    title: String,
    info: TrackInfo?,
    emptyLabel: String
) {
    SectionCard(title = title) {
        if (info == null) {
            Text(emptyLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(info.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            info.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            info.timeLabel?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.tertiary)
            }
        }
    }
}

/**
 * The three status conditions overlap on purpose. The spinner shows only while loading with no
 * history yet. An error shows whatever the other flags are. The placeholder shows only when
 * loading has finished, history is empty and there is no error. For example, a refresh over
 * existing history lists the old rows without a spinner.
 */
@Composable
private fun HistorySection(
    history: List<TrackInfo>,
    isLoading: Boolean,
    error: String?,
    updatedLabel: String?
) {
    SectionCard(
        title = "Ранее в эфире",
        subtitle = updatedLabel
    ) {
        if (isLoading && history.isEmpty()) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
        }
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        if (!isLoading && history.isEmpty() && error == null) {
            Text("История эфира пока недоступна")
        }
        history.forEach { track ->
            TrackRow(track)
        }
    }
}

/**
 * Shows either a notice, when the audio session gives no equalizer, or an on/off switch followed
 * by one labelled slider per band.
 */
@Composable
internal fun EqualizerSection(
    state: AppUiState,
    onEnabledChange: (Boolean) -> Unit,
    onBandChange: (Short, Short) -> Unit
) {
    SectionCard(
        title = "Эквалайзер",
        subtitle = "Пятиполосная настройка звука на устройстве."
    ) {
        if (!state.equalizer.supported) {
            Text("Эквалайзер станет доступен после инициализации аудиосессии устройства.")
            // Leaves the card's content lambda early, so neither the switch nor the sliders are
            // drawn while the equalizer is unsupported.
            return@SectionCard
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Equalizer, contentDescription = null)
                Spacer(modifier = Modifier.size(8.dp))
                Text("Включить обработку")
            }
            Switch(
                checked = state.equalizer.enabled,
                onCheckedChange = onEnabledChange
            )
        }

        state.equalizer.bands.forEach { band ->
            Text(band.label, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Each slider is bounded by its own band's min and max levels. Moves are sent with the
            // band index, and the float is truncated through toInt before toShort, so dragging to
            // 349.7 sends 349. The slider shows band.level from state, so it moves only as the
            // view model updates that level.
            Slider(
                value = band.level.toFloat(),
                onValueChange = { value ->
                    onBandChange(band.bandIndex, value.toInt().toShort())
                },
                valueRange = band.minLevel.toFloat()..band.maxLevel.toFloat()
            )
        }
    }
}
