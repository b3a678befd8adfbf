/*
 * Checks playback settings through the UI and the manager. A new buffer size must rebuild a
 * playing live player, and volume must be stored and clamped to 0..1. Auto start must play only on
 * the first launch, not after the activity is recreated. Settings persist, so the auto start test
 * switches the setting back off.
 */
package ru.syvirel.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.playback.RadioPlaybackManager

@RunWith(AndroidJUnit4::class)
class PlaybackSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val player get() = RadioPlaybackManager.getPlayer(ApplicationProvider.getApplicationContext())
    private val state get() = RadioPlaybackManager.state().value

    @After
    fun release() = RadioPlaybackManager.stopAndRelease()

    @Test
    fun aNewBufferSizeRebuildsTheLivePlayerAndKeepsItPlaying() {
        launchApp().use {
            RadioPlaybackManager.setBufferSeconds(30)
            compose.waitForText("Обновлено в")
            compose.onNodeWithText("Слушать").performClick()
            assertEquals("Буферизация", state.status)
            until { state.isPlaying }
            val before = player
            compose.openTab("Настройки")
            // Picking the minimal buffer replaces the player; the test expects 0 as the stored
            // buffer size and playback to resume on its own.
            compose.onNodeWithText("Мин.").performClick()
            // The minimal buffer reads as connecting while it fills.
            assertEquals("Подключаемся", state.status)
            assertNotSame(before, player)
            assertEquals(0, state.selectedBufferSeconds)
            until { state.isPlaying }
        }
    }

    @Test
    fun theVolumeIsSavedAndClamped() {
        launchApp().use {
            compose.openTab("Настройки")
            // The volume slider is the sixth node with a SetProgress action on the settings tab,
            // so reordering the sliders there changes this index.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[5]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            compose.waitForText("Громкость: 50%")
            assertEquals(0.5f, player.volume)
            // Out-of-range values are clamped: 1.7 becomes 1 in the state, and -1 becomes 0 on the
            // player.
            RadioPlaybackManager.setVolume(1.7f)
            assertEquals(1f, state.volume)
            RadioPlaybackManager.setVolume(-1f)
            assertEquals(0f, player.volume)
        }
    }

    @Test
    fun autoStartPlaysOnceOnLaunch() {
        RadioPlaybackManager.setAutoStartEnabled(true)
        launchApp().use { scenario ->
            until { state.isPlaying }
            compose.onNodeWithText("Пауза").performClick()
            // Recreating the activity after a pause must not start playback again; one second of
            // clock lets any late start show.
            scenario.recreate()
            idle(1_000)
            assertFalse(player.playWhenReady)
        }
        RadioPlaybackManager.setAutoStartEnabled(false)
        assertTrue(!state.autoStartEnabled)
    }
}
