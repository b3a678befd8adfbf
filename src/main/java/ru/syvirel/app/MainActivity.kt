/*
 * Hosts the app's Compose screen with transparent dark system bars drawn edge to edge. The screen
 * gets a RadioViewModel scoped to this activity, asks it to handle app launch, and passes it down
 * with two callbacks: one stops playback and removes the task, the other only moves the task to
 * the background. Each time the activity stops, archive metrics are flushed through
 * RadioPlaybackManager.
 */
package ru.syvirel.app

import android.graphics.Color
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.syvirel.app.playback.RadioPlaybackManager
import ru.syvirel.app.ui.FinalMainScreen
import ru.syvirel.app.ui.RadioViewModel
import ru.syvirel.app.ui.theme.SyviRelTheme

class MainActivity : ComponentActivity() {
    override fun onStop() {
        // This runs on every stop, including when onCollapseApp sends the task to the back, so
        // metrics are flushed even if the process is later killed in the background.
        RadioPlaybackManager.flushArchiveMetrics()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Прозрачный тёмный статус-бар и тёмный перламутр-фиолетовый
        // нав-бар (#420518).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(0xFF420518.toInt())
        )
        setContent {
            SyviRelTheme {
                // ViewModel поднимается на уровне Activity и передаётся вниз.
                val radioViewModel: RadioViewModel = viewModel()
                // The Unit key never changes, so this runs once per composition. After recreation,
                // such as a rotation, it runs again on the same surviving view model, so
                // handleAppLaunch is called a second time.
                LaunchedEffect(Unit) {
                    radioViewModel.handleAppLaunch()
                }
                FinalMainScreen(
                    viewModel = radioViewModel,
                    onFullExit = {
                        // Полный выход: останавливаем воспроизведение,
                        // затем убираем задачу из списка задач.
                        radioViewModel.stopPlaybackForExit()
                        finishAndRemoveTask()
                    },
                    onCollapseApp = {
                        // Только сворачиваем задачу в фон.
                        moveTaskToBack(true)
                    }
                )
            }
        }
    }
}
