/*
 * Checks what the back button does while audio plays or is stopped, with and without
 * RadioPlaybackManager's keep-playing-on-close setting. With the setting on, the task goes to the
 * background at once; with it off, a dialog offers exit or background play; when stopped, a dialog
 * asks only whether to close. Robolectric's activity shadow reports whether the task moved back,
 * and isFinishing shows whether the activity closes.
 */
package ru.syvirel.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.syvirel.app.playback.RadioPlaybackManager

@RunWith(AndroidJUnit4::class)
class ExitFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun release() = RadioPlaybackManager.stopAndRelease()

    /**
     * Waits for the feeds before pressing listen, then until playback runs and the UI is idle, so
     * the back press sees the playing state.
     */
    private fun play() {
        compose.waitForText("Обновлено в")
        compose.onNodeWithText("Слушать").performClick()
        until { RadioPlaybackManager.state().value.isPlaying }
        compose.waitForIdle()
    }

    @Test
    fun backWhilePlayingWithKeepPlayingOnCloseGoesToTheBackgroundAtOnce() {
        launchApp().use { scenario ->
            RadioPlaybackManager.setKeepPlayingOnClose(true)
            play()
            compose.pressBack(scenario)
            scenario.onActivity { assertTrue(shadowOf(it).isTaskMovedToBack); assertFalse(it.isFinishing) }
            // With the setting on, no dialog appears at all.
            compose.onNodeWithText("Выйти").assertDoesNotExist()
            assertTrue(RadioPlaybackManager.state().value.isPlaying)
        }
    }

    @Test
    fun backWhilePlayingAsksToExitOrKeepPlayingInTheBackground() {
        launchApp().use { scenario ->
            RadioPlaybackManager.setKeepPlayingOnClose(false)
            play()
            compose.pressBack(scenario)
            compose.onNodeWithText("Выйти из приложения или оставить воспроизведение в фоне?").assertExists()
            compose.onNodeWithText("В фоне").performClick()
            scenario.onActivity { assertTrue(shadowOf(it).isTaskMovedToBack); assertFalse(it.isFinishing) }
            assertTrue(RadioPlaybackManager.state().value.isPlaying)
            // Still playing in the background, so a second back press brings the same dialog, and
            // exiting also stops playback.
            compose.pressBack(scenario)
            compose.onNodeWithText("Выйти").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
            assertFalse(RadioPlaybackManager.state().value.isPlaying)
        }
    }

    @Test
    fun backWhenStoppedAsksToClose() {
        launchApp().use { scenario ->
            compose.waitForText("Обновлено в")
            compose.pressBack(scenario)
            compose.onNodeWithText("Закрыть приложение?").assertExists()
            // When nothing plays, the dialog offers no background choice.
            compose.onNodeWithText("В фоне").assertDoesNotExist()
            compose.onNodeWithText("Отмена").performClick()
            compose.onNodeWithText("Закрыть приложение?").assertDoesNotExist()
            // Cancelling closes only the dialog; the activity keeps running.
            scenario.onActivity { assertFalse(it.isFinishing) }
            compose.pressBack(scenario)
            compose.onNodeWithText("Выйти").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
