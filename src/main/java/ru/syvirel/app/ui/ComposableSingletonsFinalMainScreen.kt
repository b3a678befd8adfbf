/*
 * Provides the main screen's Russian-language texts as small composables: centered dialog
 * questions about closing the app or keeping playback in the background, and button labels for
 * exit, cancel, blog, site, timer and schedule actions. The label functions are RowScope
 * extensions, so they can only be called inside a row-scoped content lambda such as a Button's.
 * CalendarButton opens the schedule calendar's agenda view in an external app through an
 * ACTION_VIEW intent.
 */
package ru.syvirel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun CloseAppQuestion() {
    // TextAlign.Center centers text only within the Text's own bounds, so fillMaxWidth is what
    // makes it appear centered in the dialog.
    Text("Закрыть приложение?", Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}

@Composable
internal fun BackgroundPlaybackQuestion() {
    Text(
        "Выйти из приложения или оставить воспроизведение в фоне?",
        Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
}

@Composable
internal fun RowScope.InBackgroundButtonLabel() {
    Text("В фоне")
}

@Composable
internal fun RowScope.ExitButtonLabel() {
    Text("Выйти")
}

@Composable
internal fun RowScope.CancelButtonLabel() {
    Text("Отмена")
}

@Composable
internal fun RowScope.UpdateBlogButtonLabel() {
    Text("Обновить блог")
}

@Composable
internal fun RowScope.OpenOnSiteButtonLabel() {
    Text("Открыть на сайте")
}

@Composable
internal fun RowScope.StartTimerButtonLabel() {
    Text("Запустить таймер")
}

@Composable
internal fun RowScope.CancelTimerButtonLabel() {
    Text("Отменить")
}

@Composable
internal fun RowScope.ScheduleButtonLabel() {
    Text("Расписание программ")
}

@Composable
internal fun CalendarButton() {
    val context: Context = LocalContext.current
    // Keying remember on context reuses the same click lambda across recompositions and rebuilds
    // it only when the context changes.
    val onClick: () -> Unit = remember(context) { { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.google.com/calendar/u/0/embed?src=schedule%40station.example&mode=AGENDA"))) } }
    Button(onClick = onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) { ScheduleButtonLabel() }
}
