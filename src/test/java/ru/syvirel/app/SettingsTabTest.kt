/*
 * Checks that tapping the auto start switch on the settings tab turns the setting on in the
 * manager and saves it in the playback preferences.
 */
package ru.syvirel.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.playback.RadioPlaybackManager

@RunWith(AndroidJUnit4::class)
class SettingsTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aSwitchChangesTheManagersSavedSetting() {
        launchApp().use {
            compose.openTab("Настройки")
            // The test expects the switch to start off, so a single tap leaves it on.
            compose.onNodeWithText("Автозапуск при открытии").performClick()
            compose.waitForIdle()
            assertTrue(RadioPlaybackManager.state().value.autoStartEnabled)
            // The preferences file and key under which the manager is expected to save auto start.
            val saved = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bard_radio_playback", Context.MODE_PRIVATE)
            assertTrue(saved.getBoolean("auto_start", false))
        }
    }
}
