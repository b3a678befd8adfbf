/*
 * Draws the radio app's main Compose screen, where a bottom navigation bar switches between four
 * tab bodies that all read one shared AppUiState. Data flows one way. RefinedMainScreen collects
 * the view model's state stream and passes the snapshot down, and user actions go straight back as
 * calls on RadioViewModel (togglePlayback, startSleepTimer, setBandLevel and others), which redraw
 * the screen only once they publish a new state. The timer tab holds the chosen hours and minutes
 * locally until its start button hands them to the model. The links tab needs no state and only
 * launches view intents for fixed addresses.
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
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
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

/**
 * Root composable: hosts the navigation bar in a Scaffold and renders the body of whichever tab is
 * selected, padded by the Scaffold's inner padding so content stays clear of the bar.
 */
@Composable
fun RefinedMainScreen(viewModel: RadioViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // snapshot can lag while the screen is hidden and catches up on return. The by delegate makes
    // every reader of state recompose on each new value.
    val state by viewModel.uiState().collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes and saved-state
    // restoration, starting on Player.
    var selectedTab by rememberSaveable { mutableStateOf(RefinedTab.Player) }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // The bar shows the enum's entries in declaration order. The icon when is an
                // exhaustive expression, so a new tab value will not compile until it gets an icon
                // here and a body branch below.
                RefinedTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        icon = {
                            val icon = when (tab) {
                                RefinedTab.Player -> Icons.Rounded.Radio
                                RefinedTab.Timer -> Icons.Rounded.Timer
                                RefinedTab.Equalizer -> Icons.Rounded.Equalizer
                                RefinedTab.Links -> Icons.Rounded.Link
                            }
                            Icon(imageVector = icon, contentDescription = tab.title)
                        },
                        label = { Text(tab.title) },
                    )
                }
            }
        },
    ) { innerPadding ->
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Only the selected tab's composable stays in composition. Switching tabs discards the
            // other tabs' remembered and saveable state, such as scroll position and the timer's
            // chosen hours and minutes.
            when (selectedTab) {
                RefinedTab.Player -> RefinedPlayerScreen(state = state, model = viewModel)
                RefinedTab.Timer -> RefinedTimerScreen(state = state, model = viewModel)
                RefinedTab.Equalizer -> RefinedEqualizerScreen(state = state, model = viewModel)
                RefinedTab.Links -> RefinedLinksScreen()
            }
        }
    }
}

/**
 * Player tab: a lazy column of four items, namely the station header with playback controls,
 * upcoming tracks, past tracks and the program schedule, all read from the same state snapshot.
 */
@Composable
private fun RefinedPlayerScreen(
    state: AppUiState,
    model: RadioViewModel,
) {
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            SectionCard("Songwave", "Интернет-радиостанция авторской песни") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = state.playbackStatus,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // Sign-in is delegated entirely to the model; this screen shows nothing about
                    // its outcome beyond what arrives in later state.
                    IconButton(onClick = model::signIn) {
                        Icon(imageVector = Icons.Rounded.Person, contentDescription = null)
                    }
                }
                Image(
                    painter = painterResource(R.drawable.bard_radio_v39),
                    contentDescription = "Songwave",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(28.dp)),
                    contentScale = ContentScale.FillWidth,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The button's icon and label come from state.isPlaying rather than local
                    // state, so they flip only after togglePlayback leads the model to publish a
                    // changed flag.
                    Button(
                        onClick = model::togglePlayback,
                        modifier = Modifier.height(56.dp),
                        shape = RoundedCornerShape(20.dp),
                    ) {
                        Icon(
                            imageVector = if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = null,
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                        Text(if (state.isPlaying) "Пауза" else "Слушать")
                    }
                    Column {
                        // The countdown line and the fade-out line are checked separately and can
                        // appear together. A null remainingMillis is passed to duration as 0.
                        if (state.sleepTimer.isRunning) {
                            Text(
                                text = "Таймер: ${duration(state.sleepTimer.remainingMillis ?: 0L)}",
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        if (state.sleepTimer.isFadingOut) {
                            Text(
                                text = "Плавное затухание...",
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            }
        }

        // The empty label depends on whether the schedule is still loading, so an empty list reads
        // as "loading" first and as "no data" once loading ends.
        item {
            RefinedTrackSection(
                title = "Далее в эфире",
                tracks = state.nextTracks,
                emptyLabel = if (state.isLoadingSchedule) "Загружаем программу..." else "Данных пока нет",
            )
        }

        // Of the two track sections, only this one gets the last-updated subtitle and the schedule
        // error.
        item {
            RefinedTrackSection(
                title = "Ранее в эфире",
                tracks = state.history,
                emptyLabel = if (state.isLoadingSchedule) "Загружаем историю..." else "История эфира пока недоступна",
                subtitle = state.lastUpdatedLabel,
                error = state.scheduleError,
            )
        }

        item {
            RefinedProgramScheduleSection(
                programs = state.upcomingPrograms,
                isLoading = state.isLoadingSchedule,
            )
        }
    }
}

/**
 * Renders a titled list of tracks. An error line, when present, sits above the content without
 * replacing it, so an error can show together with either the track rows or the empty label.
 */
@Composable
private fun RefinedTrackSection(
    title: String,
    tracks: List<TrackInfo>,
    emptyLabel: String,
    subtitle: String? = null,
    error: String? = null,
) {
    SectionCard(title = title, subtitle = subtitle) {
        if (error != null) {
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }
        if (tracks.isEmpty()) {
            Text(text = emptyLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            tracks.forEach { track ->
                TrackRow(track = track)
            }
        }
    }
}

/**
 * Renders every entry it is given; any cap on the count must come from the state that fills
 * programs.
 */
@Composable
private fun RefinedProgramScheduleSection(
    programs: List<ProgramEntry>,
    isLoading: Boolean,
) {
    SectionCard(
        title = "Программа передач",
        subtitle = "Ближайшие 10 пунктов из календаря",
    ) {
        // There are three cases. Loading with no entries shows a spinner. Not loading and empty
        // shows the unavailable text. Any entries are listed, even while a reload is in progress,
        // so stale programs stay visible instead of flashing a spinner.
        if (isLoading && programs.isEmpty()) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
        } else if (programs.isEmpty()) {
            Text(
                text = "Расписание пока недоступно",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            programs.forEach { program ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = program.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "${program.dateLabel} · ${program.timeLabel}",
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

/**
 * Timer tab: the user picks a duration with sliders or preset chips and then starts or cancels the
 * model's sleep timer. The status line reads the model's timer state, not the local choice.
 */
@Composable
private fun RefinedTimerScreen(
    state: AppUiState,
    model: RadioViewModel,
) {
    // The pending choice defaults to 0 h 30 min. It survives rotation but resets when the user
    // leaves the tab, and it is not updated from the model's running timer.
    var hours by rememberSaveable { mutableIntStateOf(0) }
    var minutes by rememberSaveable { mutableIntStateOf(30) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SectionCard(
            title = "Таймер сна",
            subtitle = "Плавно выключит эфир через заданное время.",
        ) {
            Text(
                text = if (state.sleepTimer.isRunning) {
                    "До отключения: ${duration(state.sleepTimer.remainingMillis ?: 0L)}"
                } else {
                    "Таймер пока не запущен"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            // This slider has no steps, and toInt truncates, so 7.9 becomes 7. The value 8 is
            // reached only at the very end of the track.
            TimerSlider(label = "Часы", value = hours, range = 0f..8f) { hours = it.toInt() }
            // Minutes snap to multiples of five
            TimerSlider(label = "Минуты", value = minutes, range = 0f..55f, steps = 10) { minutes = (it.toInt() / 5) * 5 }
            // Presets are in minutes and are split into hours and minutes on click. For example,
            // 90 sets hours 1 and minutes 30 and is labelled as minutes, while 120 sets 2 and 0
            // and is labelled as hours. A chip is shown as selected whenever the sliders' total
            // equals its value, so dragging to 1 h 0 min also highlights 60.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(listOf(15, 30, 45, 60, 90, 120)) { preset ->
                    FilterChip(
                        selected = hours * 60 + minutes == preset,
                        onClick = {
                            hours = preset / 60
                            minutes = preset % 60
                        },
                        label = { Text(if (preset % 60 == 0) "${preset / 60} ч" else "$preset мин") },
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled at 0 h 0 min so a zero-length timer cannot be started. Any non-zero
                // combination is passed as two separate values, not as a total.
                Button(
                    onClick = { model.startSleepTimer(hours, minutes) },
                    enabled = hours > 0 || minutes > 0,
                ) {
                    Icon(imageVector = Icons.Rounded.Timer, contentDescription = null)
                    Spacer(modifier = Modifier.size(8.dp))
                    Text("Запустить")
                }
                // Enabled only while the model reports a running timer, regardless of the local
                // slider values.
                Button(
                    onClick = model::cancelSleepTimer,
                    enabled = state.sleepTimer.isRunning,
                ) {
                    Icon(imageVector = Icons.Rounded.Clear, contentDescription = null)
                    Spacer(modifier = Modifier.size(8.dp))
                    Text("Отменить")
                }
            }
        }
    }
}

/**
 * Equalizer tab: a master switch plus one slider per band, all driven by state.equalizer. Every
 * change goes through the model, and the controls move only when new state arrives.
 */
@Composable
private fun RefinedEqualizerScreen(
    state: AppUiState,
    model: RadioViewModel,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SectionCard(
            title = "Эквалайзер",
            subtitle = "Пятиполосная настройка звука на устройстве.",
        ) {
            // Until the model marks the equalizer as supported, only an explanatory text is shown
            // and no band controls exist.
            if (!state.equalizer.supported) {
                Text("Эквалайзер станет доступен после инициализации аудиосессии устройства.")
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(imageVector = Icons.Rounded.Equalizer, contentDescription = null)
                        Spacer(modifier = Modifier.size(8.dp))
                        Text("Включить обработку")
                    }
                    Switch(checked = state.equalizer.enabled, onCheckedChange = model::setEqualizerEnabled)
                }
                // Each slider's range comes from the band's own minimum and maximum, and it shows
                // the level from state. While dragging, the float is truncated toward zero to Int
                // and then narrowed to Short, so -3.7 is sent as -3. Calls go out on every drag
                // update, each tagged with the band's index.
                state.equalizer.bands.forEach { band ->
                    Text(band.label, color = MaterialTheme.colorScheme.onSurface)
                    Slider(
                        value = band.level.toFloat(),
                        onValueChange = { rawValue -> model.setBandLevel(band.bandIndex, rawValue.toInt().toShort()) },
                        valueRange = band.minLevel.toFloat()..band.maxLevel.toFloat(),
                    )
                }
            }
        }
    }
}

/**
 * Links tab: a static list of tiles, each of which opens its address through an ACTION_VIEW intent
 * started from the current context.
 */
@Composable
private fun RefinedLinksScreen() {
    val context = LocalContext.current
    // The opener is remembered per context, so the same lambda is reused across recompositions and
    // rebuilt only if the context changes.
    val openUrl: (String) -> Unit = remember(context) {
        { url ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SectionCard(
            title = "Ссылки Songwave",
            subtitle = "Все важные площадки в одном месте.",
        ) {
            // Each tile passes its address twice, once as the displayed text and once to openUrl.
            // Changing one copy without the other makes the shown link differ from the one
            // actually opened.
            LinkTile("Чат в Telegram", "https://t.me/example_chat") { openUrl("https://t.me/example_chat") }
            LinkTile("Группа в VK", "https://vk.com/example_group") { openUrl("https://vk.com/example_group") }
            LinkTile("Телеграм-канал", "https://t.me/example_channel") { openUrl("https://t.me/example_channel") }
            LinkTile("Сайт Songwave", "https://station.example") { openUrl("https://station.example") }
            LinkTile("Поддержи Songwave на Boosty", "https://boosty.to/example") { openUrl("https://boosty.to/example") }
            LinkTile("Расписание программ", "https://calendar.google.com/calendar/u/0/embed?src=schedule%40mail.example&mode=AGENDA") {
                openUrl("https://calendar.google.com/calendar/u/0/embed?src=schedule%40mail.example&mode=AGENDA")
            }
        }
    }
}
