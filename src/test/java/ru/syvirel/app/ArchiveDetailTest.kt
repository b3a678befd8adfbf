/*
 * Tests the archive's episode detail: its text, versions and parts, back navigation, an error with
 * retry, and playing an episode in the mini player. The player comes from RadioPlaybackManager and
 * is released after each test, so playback from one test does not carry into the next.
 */
package ru.syvirel.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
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
import ru.syvirel.app.ui.ArchiveViewModel

@RunWith(AndroidJUnit4::class)
class ArchiveDetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use asks the manager again instead of holding a player object across
     * tests.
     */
    private val player get() = RadioPlaybackManager.getPlayer(ApplicationProvider.getApplicationContext())

    @After
    fun release() = RadioPlaybackManager.stopAndRelease()

    @Test
    fun theDetailShowsTheEpisodeItsVersionsAndPartsAndBackClosesIt() {
        launchApp().use { scenario ->
            compose.openEpisode("Песни о дороге")
            compose.onNodeWithText("04.02.2025 · 0:07").assertExists()
            compose.onNodeWithText("Передача о песнях, которые поют в пути: запись вечернего эфира с гостями студии.").assertExists()
            compose.onNodeWithText("Часть 2").assertExists()
            compose.onNodeWithText("0:03 · 0.0 МБ").assertExists()
            compose.onNodeWithText("Эфирная версия").assertExists()
            // Choosing the second version swaps the part list: the new duration and size appear
            // and the second part is gone.
            compose.onNodeWithText("Версия 2").performClick()
            compose.waitForText("0:05 · 0.1 МБ")
            compose.onNodeWithText("Часть 2").assertDoesNotExist()
            compose.pressBack(scenario)
            compose.waitForText("Название передачи")
            // The downloads button is gone, which shows the detail closed rather than staying
            // under the list.
            compose.onNodeWithText("Открыть загрузки").assertDoesNotExist()
        }
    }

    @Test
    fun aDetailThatFailsShowsItsErrorAndRetriesIt() {
        launchApp().use { scenario ->
            compose.openTab("Архив")
            compose.waitForText("Вечер у камина")
            // The retry below must show the content, so the test relies on this failure being used
            // up by the first detail request.
            failNext("api-host.example", 503)
            compose.onNodeWithText("Вечер у камина").performClick()
            compose.waitForText("Сайт временно недоступен (HTTP 503). Повторите позже.")
            compose.onNodeWithText("Повторить").performClick()
            compose.waitForText("Концерт у камина, записанный в студии.")
            // Calls open on the activity's view model directly, with an id not reachable from the
            // list, to reach the not-available message.
            scenario.onActivity { ViewModelProvider(it)[ArchiveViewModel::class.java].open(999) }
            compose.waitForText("Передача или архив сейчас недоступны.")
        }
    }

    @Test
    fun anEpisodePlaysFromTheStartInTheMiniPlayer() {
        launchApp().use { scenario ->
            compose.openEpisode("Песни о дороге")
            compose.onNodeWithText("Слушать с начала").performClick()
            // Waits until the player is actually playing, not only until the button has been
            // pressed.
            until { player.isPlaying }
            assertTrue(compose.texts().contains("Часть 1 из 2 · 0:00 / 0:04"))
            // Polling until the position reaches two seconds shows that progress updates reach the
            // mini player.
            until { "Часть 1 из 2 · 0:02 / 0:04" in compose.texts() }
            compose.onNodeWithText("Пауза").performClick()
            compose.waitForText("Продолжить")
            assertFalse(player.playWhenReady)
            compose.onNodeWithText("Продолжить").performClick()
            assertTrue(player.playWhenReady)
            compose.onNodeWithContentDescription("Следующая часть").performClick()
            compose.waitForText("Часть 2 из 2")
            // Index 1 is the second part, so the label and the player's playlist agree.
            assertEquals(1, player.currentMediaItemIndex)
            compose.onNodeWithContentDescription("Предыдущая часть").performClick()
            compose.waitForText("Часть 1 из 2")
            compose.pressBack(scenario)
            compose.waitForText("Название передачи")
            // The mini player's title comes first, above the list.
            compose.onAllNodesWithText("Песни о дороге")[0].performClick()
            // Tapping the mini player reopens the detail, recognised by its downloads button.
            compose.waitForText("Открыть загрузки")
        }
    }
}
