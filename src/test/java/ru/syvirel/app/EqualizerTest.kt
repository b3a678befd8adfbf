/*
 * Checks the equalizer from the settings tab through RadioPlaybackManager: the switch and first
 * slider change its state and are saved in shared preferences. Out-of-range levels are clamped and
 * unknown bands ignored, the levels reach the player's audio session once playback starts, and
 * they return after the player is released and the app relaunched. The player is a shared
 * singleton, so it is released after every test.
 */
package ru.syvirel.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.playback.RadioPlaybackManager

@RunWith(AndroidJUnit4::class)
class EqualizerTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each check reads the manager's latest state.
     */
    private val equalizer get() = RadioPlaybackManager.state().value.equalizer

    @After
    fun release() = RadioPlaybackManager.stopAndRelease()

    @Test
    fun theSwitchAndSlidersSaveLevelsThatTheSessionGetsAndThatComeBackAfterARestart() {
        launchApp().use {
            compose.openTab("Настройки")
            // Takes the first toggleable node on the tab as the equalizer switch.
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
            compose.waitForIdle()
            assertTrue(equalizer.enabled)
            assertEquals(600.toShort(), equalizer.bands[0].level)
            val saved = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bard_radio_playback", Context.MODE_PRIVATE)
            assertEquals(600, saved.getInt("equalizer_band_0", 0))
            // 5000 lies above the range, so it is clamped to 1500, the top of DeviceEqualizer's
            // range.
            RadioPlaybackManager.setBandLevel(1, 5_000)
            assertEquals(1_500.toShort(), equalizer.bands[1].level)
            val before = equalizer.bands
            // There is no band 7, so the call changes no band.
            RadioPlaybackManager.setBandLevel(7, 100)
            assertEquals(before, equalizer.bands)
            // The levels reach the player's audio session once it plays.
            compose.openTab("Плеер")
            compose.waitForText("Обновлено в")
            compose.onNodeWithText("Слушать").performClick()
            // sessionAttached turns true once playback has an audio session for the equalizer.
            until { equalizer.sessionAttached }
            assertEquals(600.toShort(), equalizer.bands[0].level)
            assertTrue(equalizer.enabled)
        }
        // Releasing the player between launches makes the second launch read the levels back from
        // preferences.
        RadioPlaybackManager.stopAndRelease()
        launchApp().use {
            compose.openTab("Настройки")
            assertEquals(600.toShort(), equalizer.bands[0].level)
            assertTrue(equalizer.enabled)
        }
    }
}
