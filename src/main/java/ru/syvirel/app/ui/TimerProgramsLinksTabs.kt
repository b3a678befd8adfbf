/*
 * Builds three Compose screens: a sleep timer, an embedded program schedule and a list of outside
 * links. The timer screen keeps the chosen hours and minutes in local state, which it fills from
 * sliders or preset chips. It hands them to the view model only when the start button is pressed,
 * and what it displays comes back through the passed-in state. The schedule screen builds one
 * calendar URL from the device time zone and loads it into a WebView once. The links screen shares
 * one remembered lambda that opens a URL through an ACTION_VIEW intent.
 */
package ru.syvirel.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.TimeZone

@Composable
fun TimerTab(state: AppUiState, viewModel: RadioViewModel) {
    // Saveable, so the picked duration survives configuration changes; the 0 h 30 min default
    // equals the 30-minute preset.
    var hours by rememberSaveable { mutableIntStateOf(0) }
    var minutes by rememberSaveable { mutableIntStateOf(30) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SectionCard(title = "Таймер сна", subtitle = "Плавно выключит эфир через заданное время.") {
            // While running, a null remainingMillis is shown as a zero duration rather than hiding
            // the line.
            val timerText = if (state.sleepTimer.isRunning) {
                "До отключения: ${duration(state.sleepTimer.remainingMillis ?: 0L)}"
            } else {
                "Таймер пока не запущен"
            }
            Text(timerText, style = MaterialTheme.typography.titleMedium)
            if (state.sleepTimer.isFadingOut) {
                Text("Идет плавное затухание громкости...", color = MaterialTheme.colorScheme.tertiary)
            }
            // Slider floats are truncated, so 7.9 becomes 7 hours.
            TimerSlider("Часы", hours, 0f..8f, onValueChange = { hours = it.toInt() })
            // Minutes snap to 5-minute steps
            TimerSlider("Минуты", minutes, 0f..55f, 10, onValueChange = { minutes = (it.toInt() / 5) * 5 })
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Six chips, one per preset, each replacing both values by splitting its minute
                // count: 90 gives 1 h 30 min, 120 gives 2 h 0 min, 45 gives 0 h 45 min.
                items(6) { index ->
                    val preset = listOf(15, 30, 45, 60, 90, 120)[index]
                    AssistChip(
                        onClick = {
                            hours = preset / 60
                            minutes = preset % 60
                        },
                        label = { Text("$preset мин") },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Disabled only at 0 h 0 min, so this button never sends an empty duration to the
                // view model.
                Button(onClick = { viewModel.startSleepTimer(hours, minutes) }, enabled = hours > 0 || minutes > 0) {
                    Text("Запустить таймер")
                }
                // Enabled only while the state reports a running timer.
                Button(onClick = viewModel::cancelSleepTimer, enabled = state.sleepTimer.isRunning) {
                    Text("Отключить")
                }
            }
        }
        SectionCard(title = "Логика отключения", subtitle = null) {
            // Static text, not derived from any timer value, so it has to be kept in line by hand
            // with the real fade behaviour.
            Text("За 12 секунд до конца таймера громкость постепенно уходит в ноль, затем эфир ставится на паузу.")
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ProgramsTab() {
    // Remembered without keys, so the zone is read once while this composable stays in
    // composition; a zone change during that time does not rebuild the URL.
    val timezone = remember { TimeZone.getDefault().id }
    // Uri.encode percent-escapes the id so it fits one query parameter, e.g. the slash in
    // Europe/Moscow becomes %2F.
    val calendarUrl = remember {
        "https://calendar.google.com/calendar/embed?height=600&wkst=2&src=YmFyZHMucmFkaW9AZ21haWwuY29t&ctz=${Uri.encode(timezone)}"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SectionCard(
            title = "Расписание программ",
            subtitle = "Google Calendar подстраивается под часовой пояс устройства.",
        ) {
            // Displays the same URL string that the WebView loads.
            Text(calendarUrl, color = MaterialTheme.colorScheme.tertiary)
        }

        Card(
            modifier = Modifier.fillMaxSize(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            // No update block is given and factory runs only when the view is first created, so
            // the page loads once and is not reloaded on recomposition.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        // Setting a plain WebViewClient keeps link navigation inside this WebView
                        // instead of handing it to another app.
                        webViewClient = WebViewClient()
                        // The SuppressLint on the function silences lint's warning about enabling
                        // script here.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.safeBrowsingEnabled = true
                        loadUrl(calendarUrl)
                    }
                },
            )
        }
    }
}

@Composable
fun LinksTab() {
    val context = LocalContext.current
    // Keyed on the context, so a new context yields a new lambda; all three link buttons call it.
    val openUrl = remember(context) {
        { url: String ->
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
            title = "Ссылки Example FM",
            subtitle = "Чат, сайт и поддержка в одном месте.",
        ) {
            // The shown url and the one the button opens are separate literals, so both must be
            // edited together.
            LinkCard(
                title = "Чат в Telegram",
                url = "https://t.me/examplefm_chat",
                action = { Button(onClick = { openUrl("https://t.me/examplefm_chat") }) { Text("Открыть") } },
            )
            LinkCard(
                title = "Сайт Example FM",
                url = "https://examplefm.example",
                action = { Button(onClick = { openUrl("https://examplefm.example") }) { Text("Открыть") } },
            )
            LinkCard(
                title = "Поддержка в Boosty",
                url = "https://boosty.to/examplefm",
                action = { Button(onClick = { openUrl("https://boosty.to/examplefm") }) { Text("Открыть") } },
            )
        }

        SectionCard(title = "О приложении", subtitle = null) {
            Text("В одном приложении собраны эфир, таймер сна, эквалайзер, ссылки и расписание программ.")
        }
    }
}
