package ru.syvirel.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.syvirel.app.playback.RadioPlaybackManager
import stubs.StubServer
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class DebugTest {
    @get:Rule val compose = createEmptyComposeRule()
    @Test fun debug() {
        StubServer.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Обновлено в")
            compose.onNodeWithText("Слушать").performClick()
            for (i in 1..30) {
                Thread.sleep(300)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                val s = RadioPlaybackManager.state().value
                val p = RadioPlaybackManager.getPlayer(it.let { _ -> androidx.test.core.app.ApplicationProvider.getApplicationContext() })
                println("S $i playing=${s.isPlaying} buf=${s.isBuffering} status='${s.status}' now=${s.nowPlaying} vol=${p.volume} state=${p.playbackState} pos=${p.currentPosition} bufpos=${p.bufferedPosition} err=${p.playerError}")
            }
        }
    }
}
