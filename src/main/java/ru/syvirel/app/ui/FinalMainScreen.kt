/*
 * Builds the app's single Compose screen from the radio view model's state: a bottom bar switches
 * tabs, the body renders the selected tab, and back presses end in either a collapse or a closing
 * dialog. The settings tab holds the equalizer, playback options and a shortcut to the system
 * battery settings, rereading the battery state on each resume. The blog tab lists posts, each
 * with a cover loaded on the IO dispatcher.
 */
package ru.syvirel.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.syvirel.app.data.BlogPost
import ru.syvirel.app.playback.RadioPlaybackManager

/**
 * The app's screen: one tab per FinalTab in the bottom bar, Player first. Back, when no inner
 * screen takes it, sends the app to the background while it keeps playing on close, or asks.
 */
@Composable
fun FinalMainScreen(viewModel: RadioViewModel, onFullExit: () -> Unit, onCollapseApp: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting below STARTED, so updates made while the app is
    // hidden are drawn only once it is visible again.
    val state by viewModel.uiState().collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across rotation and process recreation; the enum value
    // can be saved directly because enums are Serializable.
    var selectedTab by rememberSaveable { mutableStateOf(FinalTab.Player) }
    // Plain remember, so an open exit dialog is not restored after the activity is recreated.
    var exitDialog by remember { mutableStateOf(false) }

    BackHandler {
        // Example: playing with keep-playing on collapses at once; paused, or playing with it off,
        // opens the dialog instead.
        if (state.isPlaying && RadioPlaybackManager.shouldKeepPlayingOnClose()) onCollapseApp() else exitDialog = true
    }

    Scaffold(bottomBar = {
        NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
            // Tabs appear in FinalTab's declaration order, so reordering the enum reorders the
            // bar; both whens are exhaustive, so a new entry will not compile until it has an icon
            // and a screen.
            FinalTab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = selectedTab == tab,
                    onClick = { selectedTab = tab },
                    icon = {
                        val icon = when (tab) {
                            FinalTab.Player -> Icons.Rounded.Radio
                            FinalTab.Timer -> Icons.Rounded.Timer
                            FinalTab.Equalizer -> Icons.Rounded.Settings
                            FinalTab.Blog -> Icons.Rounded.Newspaper
                            FinalTab.Archive -> Icons.Rounded.Archive
                            FinalTab.Links -> Icons.Rounded.Link
                        }
                        Icon(icon, contentDescription = null)
                    },
                    label = { Text(tab.title) },
                )
            }
        }
    }) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Only the selected tab is composed; switching away disposes the other tab's
            // remembered state and effects, such as the settings tab's resume listener.
            when (selectedTab) {
                FinalTab.Player -> PlayerTab(state, viewModel)
                FinalTab.Timer -> TimerTab(state, viewModel)
                FinalTab.Equalizer -> SettingsTab(state, viewModel)
                FinalTab.Blog -> BlogTab(state, viewModel)
                // Unlike the other tabs, it receives neither the state nor the view model from
                // here.
                FinalTab.Archive -> ArchiveScreen()
                FinalTab.Links -> LinksTab()
            }
        }
    }

    if (exitDialog) {
        // While playing the question offers the background; otherwise it only asks to close.
        AlertDialog(
            onDismissRequest = { exitDialog = false },
            text = { if (state.isPlaying) BackgroundPlaybackQuestion() else CloseAppQuestion() },
            confirmButton = { TextButton({ exitDialog = false; onFullExit() }) { ExitButtonLabel() } },
            dismissButton = {
                Row {
                    // The background choice exists only while playing; every button clears the
                    // flag before calling out, so the dialog never stays open behind the collapse
                    // or exit.
                    if (state.isPlaying) TextButton({ exitDialog = false; onCollapseApp() }) { InBackgroundButtonLabel() }
                    TextButton({ exitDialog = false }) { CancelButtonLabel() }
                }
            },
        )
    }
}

/**
 * Every control reads from state and writes through the view model; nothing is held locally, so
 * each shows whatever the state last reported.
 */
@Composable
private fun SettingsTab(state: AppUiState, viewModel: RadioViewModel) {
    val context = LocalContext.current
    // The user may change the battery setting in the system screen, so it is read again on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshBatteryOptimizationState() }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            EqualizerSection(state = state, onEnabledChange = viewModel::setEqualizerEnabled, onBandChange = viewModel::setBandLevel)
        }
        item {
            SectionCard(title = "Воспроизведение", subtitle = "Размер буфера, громкость и поведение эфира.") {
                Text("Буфер")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // 0 is the player's minimal buffer; 30 s is the default.
                    listOf(0, 15, 30, 60).forEach { seconds ->
                        FilterChip(
                            selected = state.selectedBufferSeconds == seconds,
                            onClick = { viewModel.setBufferSeconds(seconds) },
                            label = { Text(if (seconds == 0) "Мин." else "$seconds с") },
                        )
                    }
                }
                // Volume is a 0..1 float, the slider's default range; 0.456 shows as 45% because
                // toInt truncates.
                Text("Громкость: ${(state.volume * 100).toInt()}%")
                Slider(value = state.volume, onValueChange = viewModel::setVolume)
                SettingSwitch("Играть после закрытия", state.keepPlayingOnClose, viewModel::setKeepPlayingOnClose)
                SettingSwitch("Плавный старт", state.smoothStartEnabled, viewModel::setSmoothStartEnabled)
                SettingSwitch("Автозапуск при открытии", state.autoStartEnabled, viewModel::setAutoStartEnabled)
            }
        }
        item {
            SectionCard(title = "Оптимизация батареи", subtitle = null) {
                Text(
                    if (state.batteryOptimizationIgnored) "Приложение не ограничивается системой."
                    else "Система может остановить фоновое воспроизведение."
                )
                // runCatching swallows the exception when no activity handles this intent, so the
                // button then does nothing.
                Button({ runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } }) {
                    Text("Открыть настройки батареи")
                }
            }
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch gets a null callback, so a tap anywhere flips the
    // value once and accessibility sees a single switch carrying the label.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun BlogTab(state: AppUiState, viewModel: RadioViewModel) {
    val context = LocalContext.current
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Button(viewModel::refreshBlog, modifier = Modifier.fillMaxWidth()) { UpdateBlogButtonLabel() } }
        // Added as its own item; items below adds nothing for an empty list, so the note is all
        // that shows.
        if (state.blogPosts.isEmpty()) item { Text("Записей блога пока нет.") }
        // URLs must be unique within the list, because LazyColumn rejects duplicate keys.
        items(state.blogPosts, key = { it.url }) { post ->
            SectionCard(title = post.title, subtitle = post.dateLabel) {
                BlogCover(post)
                post.excerpt?.let { Text(it) }
                // Opens the post's page in whichever app handles viewing its URL.
                Button({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(post.url))) }) { OpenOnSiteButtonLabel() }
            }
        }
    }
}

@Composable
private fun BlogCover(post: BlogPost) {
    // produceState restarts when coverImageUrl changes and cancels the load still running; a null
    // URL or a null bitmap leaves null, and the early return then draws nothing, leaving no gap in
    // the card.
    val bitmap = produceState<Bitmap?>(null, post.coverImageUrl) {
        value = post.coverImageUrl?.let { withContext(Dispatchers.IO) { loadArchiveBitmap(it) } }
    }.value ?: return
    // Fit keeps the whole picture visible, scaled to the full width and at most 220 dp high.
    Image(
        bitmap.asImageBitmap(),
        post.title,
        contentScale = ContentScale.Fit,
        modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
    )
}
