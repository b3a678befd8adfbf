/*
 * Checks the sleep timer through the timer and player tabs and the manager. It covers the
 * countdown text, the fade-out before the pause, cancelling, a zero duration and a pause by hand.
 * It also checks that a timer survives the start of playback and a player rebuild. Robolectric's
 * clock is advanced with idle, so the 15 minute runs take no real time.
 */
package ru.syvirel.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.playback.RadioPlaybackManager

@RunWith(AndroidJUnit4::class)
class SleepTimerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val player get() = RadioPlaybackManager.getPlayer(ApplicationProvider.getApplicationContext())
    private val timer get() = RadioPlaybackManager.state().value.sleepTimer

    @After
    fun release() = RadioPlaybackManager.stopAndRelease()

    @Test
    fun theTimerCountsDownFadesOutAndPauses() {
        launchApp().use {
            RadioPlaybackManager.setVolume(0.8f)
            compose.waitForText("Обновлено в")
            compose.onNodeWithText("Слушать").performClick()
            until { RadioPlaybackManager.state().value.isPlaying }
            compose.openTab("Таймер")
            compose.onNodeWithText("15 мин").performClick()
            compose.onNodeWithText("Запустить таймер").performClick()
            idle(60_000)
            compose.waitForText("До отключения: 14:00")
            compose.openTab("Плеер")
            compose.waitForText("Таймер: 14:00")
            // 60 s plus 13 min 50 s leaves 10 s on the timer, inside the fade that both tabs
            // report.
            idle(13 * 60_000 + 50_000)
            compose.waitForText("Плавное затухание...")
            compose.openTab("Таймер")
            compose.waitForText("Идет плавное затухание громкости...")
            idle(10_000)
            // At the 15 minute mark the player is still set to play; within 13 s more it must have
            // paused.
            assertTrue(player.playWhenReady)
            idle(13_000)
            assertFalse(player.playWhenReady)
            // After the pause the volume is back at the 0.8 set before the fade.
            assertEquals(0.8f, player.volume, 0.001f)
            compose.waitForText("Таймер пока не запущен")
        }
    }

    @Test
    fun cancelAZeroDurationOrAPauseStopsTheTimer() {
        launchApp().use {
            compose.openTab("Таймер")
            compose.onNodeWithText("Запустить таймер").performClick()
            // Starting without picking a length gives 30 minutes.
            compose.waitForText("До отключения: 30:00")
            compose.onNodeWithText("Отключить").performClick()
            compose.waitForText("Таймер пока не запущен")
            RadioPlaybackManager.startSleepTimer(60_000)
            assertTrue(timer.isRunning)
            // A zero duration stops the running timer rather than starting one.
            RadioPlaybackManager.startSleepTimer(0)
            assertFalse(timer.isRunning)
            compose.openTab("Плеер")
            compose.onNodeWithText("Слушать").performClick()
            until { RadioPlaybackManager.state().value.isPlaying }
            RadioPlaybackManager.startSleepTimer(60_000)
            compose.onNodeWithText("Пауза").performClick()
            assertFalse(timer.isRunning)
            compose.openTab("Таймер")
            compose.waitForText("Таймер пока не запущен")
        }
    }

    @Test
    fun aTimerSetBeforePlayingOutlivesTheStartAndABufferChangeAndPausesTheStream() {
        launchApp().use {
            compose.waitForText("Обновлено в")
            compose.openTab("Таймер")
            compose.onNodeWithText("15 мин").performClick()
            compose.onNodeWithText("Запустить таймер").performClick()
            compose.openTab("Плеер")
            compose.onNodeWithText("Слушать").performClick()
            until { RadioPlaybackManager.state().value.isPlaying }
            compose.openTab("Настройки")
            // The minimal buffer rebuilds the player, and the timer set before playing must still
            // be running afterwards.
            compose.onNodeWithText("Мин.").performClick()
            until { RadioPlaybackManager.state().value.isPlaying }
            assertTrue(timer.isRunning)
            // 15 min and 13 s covers the timer plus the same trailing fade as in the first test.
            idle(15 * 60_000 + 13_000)
            assertFalse(player.playWhenReady)
        }
    }

    @Test
    fun aDurationOfPartSecondsRunsOneMoreTick() {
        launchApp().use {
            // 2 500 ms after two one-second ticks leaves 500; the next tick takes it to 0 and
            // stops the timer, so a part second costs a full tick.
            RadioPlaybackManager.startSleepTimer(2_500)
            idle(2_000)
            assertEquals(500L, timer.remainingMillis)
            assertTrue(timer.isRunning)
            idle(1_000)
            assertEquals(0L, timer.remainingMillis)
            assertFalse(timer.isRunning)
        }
    }
}
