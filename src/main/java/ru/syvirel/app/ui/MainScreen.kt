/*
 * Draws the radio app's main screen with Compose: a Scaffold whose bottom bar switches between
 * player, sleep-timer and links tabs. State comes from RadioViewModel.uiState() as one AppUiState
 * snapshot and is handed down unchanged to the player and timer tabs. User actions flow back
 * through view-model methods (togglePlayback, stopPlayback, startSleepTimer, cancelSleepTimer and
 * the equalizer setters), so these composables hold no playback state of their own. The links tab
 * needs no model and only fires ACTION_VIEW intents.
 */
package ru.syvirel.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.syvirel.app.R
import ru.syvirel.app.data.ProgramEntry
import ru.syvirel.app.data.TrackInfo
import ru.syvirel.app.playback.EqualizerBandState

@Composable
fun MainScreen(viewModel: RadioViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new AppUiState recomposes the tabs that read it.
    val state by viewModel.uiState().collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes, and an enum value can be
    // saved without a custom Saver.
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.Player) }
    Scaffold(bottomBar = {
        NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
            // One bar item is made per enum entry, in declaration order. The icon `when` is used
            // as an expression, so it must be exhaustive, and a new MainTab entry will not compile
            // until it gets an icon.
            MainTab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = selectedTab == tab,
                    onClick = { selectedTab = tab },
                    icon = { Icon(when (tab) { MainTab.Player -> Icons.Rounded.Radio; MainTab.Timer -> Icons.Rounded.Timer; MainTab.Links -> Icons.Rounded.Link }, contentDescription = tab.title) },
                    label = { Text(tab.title) }
                )
            }
        }
    }) { padding -> Surface(modifier = Modifier.fillMaxSize().padding(padding), color = MaterialTheme.colorScheme.background) {
        // Only the selected tab is composed. Switching away drops the other tab's composition, so
        // TimerScreen's saved hours and minutes start again at 0 and 30 when the user returns to
        // it.
        when (selectedTab) {
            MainTab.Player -> PlayerScreen(state = state, model = viewModel)
            MainTab.Timer -> TimerScreen(state = state, model = viewModel)
            MainTab.Links -> LinksScreen()
        }
    } }
}

@Composable
private fun PlayerScreen(state: AppUiState, model: RadioViewModel) {
    // Each card is its own lazy item, so cards below the fold are composed only when they scroll
    // into view.
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { SectionCard(title = "Sample FM", subtitle = "Интернет-радиостанция авторской песни") {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = state.playbackStatus, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Stop is a separate action from the play/pause toggle, and it is always enabled
                // whatever the playback status.
                IconButton(onClick = model::stopPlayback) { Icon(Icons.Rounded.Stop, contentDescription = "Остановить") }
            }
            Image(painter = painterResource(R.drawable.bard_radio_v39), contentDescription = "Sample FM", modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)), contentScale = ContentScale.FillWidth)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The button only calls togglePlayback. Its icon and label follow state.isPlaying,
                // so they change only once the view model publishes the new state.
                Button(onClick = model::togglePlayback, modifier = Modifier.height(56.dp), shape = RoundedCornerShape(20.dp)) {
                    Icon(if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null)
                    Spacer(Modifier.size(8.dp))
                    Text(if (state.isPlaying) "Пауза" else "Слушать")
                }
                Column {
                    // A null remainingMillis falls back to 0L, so a running timer without a value
                    // shows a zero duration. The running and fading flags are checked separately,
                    // so both lines can show at once.
                    if (state.sleepTimer.isRunning) Text("Таймер: " + duration(state.sleepTimer.remainingMillis ?: 0L), color = MaterialTheme.colorScheme.tertiary)
                    if (state.sleepTimer.isFadingOut) Text("Плавное затухание...", color = MaterialTheme.colorScheme.tertiary)
                }
            }
        } }
        // The empty text depends on isLoadingSchedule: it shows a loading message while the fetch
        // runs and a "no data" message after it ends.
        item { MultiTrackSection(title = "Далее в эфире", tracks = state.nextTracks, emptyLabel = if (state.isLoadingSchedule) "Загружаем программу..." else "Данных пока нет") }
        // Only the history card receives lastUpdatedLabel and scheduleError, so a schedule error
        // appears once, here, and not under the upcoming tracks.
        item { MultiTrackSection(title = "Ранее в эфире", tracks = state.history, emptyLabel = if (state.isLoadingSchedule) "Загружаем историю..." else "История эфира пока недоступна", subtitle = state.lastUpdatedLabel, error = state.scheduleError) }
        item { ProgramScheduleSection(programs = state.upcomingPrograms, isLoading = state.isLoadingSchedule) }
        // The equalizer's enable switch and band changes are forwarded to the view model by method
        // reference, and the card reads its levels from the same state.
        item { EqualizerSection(state = state, onEnabledChange = model::setEqualizerEnabled, onBandChange = model::setBandLevel) }
    }
}

@Composable
private fun TimerScreen(state: AppUiState, model: RadioViewModel) {
    // Defaults are 0 hours and 30 minutes, so the start button is enabled on first display.
    var hours by rememberSaveable { mutableIntStateOf(0) }
    var minutes by rememberSaveable { mutableIntStateOf(30) }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SectionCard(title = "Таймер сна", subtitle = "Плавно выключит эфир через заданное время.") {
            Text(if (state.sleepTimer.isRunning) "До отключения: " + duration(state.sleepTimer.remainingMillis ?: 0L) else "Таймер пока не запущен", style = MaterialTheme.typography.titleMedium)
            // The hours slider spans 0 to 8, and toInt truncates the float, so 3.9 becomes 3.
            TimerSlider("Часы", hours, 0f..8f) { hours = it.toInt() }
            // Minutes snap down to 5-minute steps
            TimerSlider("Минуты", minutes, 0f..55f, 10) { minutes = it.toInt() / 5 * 5 }
            // Each preset gets the current hours and minutes, and its callback overwrites both
            // fields at once. The presets are given in minutes (15 to 120).
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(listOf(15, 30, 45, 60, 90, 120)) { TimerPresetButton(it, hours, minutes) { h, m -> hours = h; minutes = m } } }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Start is enabled only when the total is above zero, so 0 h 0 min can never be
                // sent to startSleepTimer.
                Button(onClick = { model.startSleepTimer(hours, minutes) }, enabled = hours > 0 || minutes > 0) {
                    Icon(Icons.Rounded.Timer, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Запустить")
                }
                // Cancel is enabled only while state reports a running timer.
                Button(onClick = model::cancelSleepTimer, enabled = state.sleepTimer.isRunning) {
                    Icon(Icons.Rounded.Stop, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Остановить")
                }
            }
        }
    }
}

@Composable
private fun LinksScreen() {
    val context = LocalContext.current
    // The launcher is remembered per context, so it is rebuilt only if the context changes. Each
    // call wraps the string in Uri.parse and an ACTION_VIEW intent, and the system picks the app
    // that opens it.
    val openUrl: (String) -> Unit = remember(context) { { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SectionCard(title = "Ссылки Sample FM", subtitle = "Все важные площадки в одном месте.") {
            // Every card shows the URL text and has its own button that opens the same literal, so
            // changing a link means editing both copies.
            LinkCard("Чат в Telegram", "https://t.me/sample_group") { Button(onClick = { openUrl("https://t.me/sample_group") }) { Text("Открыть") } }
            LinkCard("Группа в VK", "https://vk.com/sample_community") { Button(onClick = { openUrl("https://vk.com/sample_community") }) { Text("Открыть") } }
            LinkCard("Телеграм-канал", "https://t.me/sample_channel") { Button(onClick = { openUrl("https://t.me/sample_channel") }) { Text("Открыть") } }
            LinkCard("Сайт Sample FM", "https://station.example") { Button(onClick = { openUrl("https://station.example") }) { Text("Открыть") } }
            LinkCard("Поддержи Sample FM на Boosty", "https://boosty.to/sample_creator") { Button(onClick = { openUrl("https://boosty.to/sample_creator") }) { Text("Открыть") } }
            LinkCard("Расписание программ", "https://calendar.google.com/calendar/u/0/embed?src=schedule%40mail.example&mode=AGENDA") { Button(onClick = { openUrl("https://calendar.google.com/calendar/u/0/embed?src=schedule%40mail.example&mode=AGENDA") }) { Text("Открыть") } }
        }
    }
}

@Composable
private fun MultiTrackSection(title: String, tracks: List<TrackInfo>, emptyLabel: String, subtitle: String? = null, error: String? = null) {
    // The error line is drawn above the content and does not replace it, so an error and a list of
    // tracks can show together. An empty list shows emptyLabel instead of rows.
    SectionCard(title = title, subtitle = subtitle) { if (error != null) Text(error, color = MaterialTheme.colorScheme.error); if (tracks.isEmpty()) Text(emptyLabel, color = MaterialTheme.colorScheme.onSurfaceVariant) else tracks.forEach { TrackRow(it) } }
}

@Composable
internal fun ProgramScheduleSection(programs: List<ProgramEntry>, isLoading: Boolean) {
    // Every entry it receives is rendered; the count in the subtitle is not enforced here.
    SectionCard(title = "Программа передач", subtitle = "Ближайшие 10 пунктов из календаря") {
        // The spinner shows only while loading with nothing to show. During a refresh with entries
        // already present, the old list stays visible. Each entry takes two lines: a bold title,
        // then the date and time joined by a middle dot.
        if (isLoading && programs.isEmpty()) CircularProgressIndicator(modifier = Modifier.size(28.dp))
        else if (programs.isEmpty()) Text("Расписание пока недоступно", color = MaterialTheme.colorScheme.onSurfaceVariant)
        else programs.forEach { entry -> Text(entry.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium); Text(entry.dateLabel + " · " + entry.timeLabel, color = MaterialTheme.colorScheme.tertiary) }
    }
}
