/*
 * Robolectric UI tests of the app's start: the player screen and each tab, the three link buttons,
 * and an offline launch. Each test launches the activity itself and waits for on-screen text, so
 * they depend on the exact Russian labels.
 */
package ru.syvirel.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.syvirel.app.ui.FinalTab
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * An empty compose rule attaches to the activity each test launches, rather than creating one
     * of its own.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun opensOnThePlayerWithSixTabsThatEachOpenTheirScreen() {
        launchApp().use { scenario ->
            scenario.onActivity { assertTrue(it.application is SyviRelApplication) }
            compose.waitForText("Обновлено в")
            compose.onNodeWithText("Сейчас в эфире").assertExists()
            FinalTab.entries.forEach { compose.onNode(tab(it.title)).assertExists() }
            // Each pair is a tab title and a text expected on that tab's screen; Player comes
            // last, so the loop ends on the tab the app started on.
            val screens = listOf("Таймер" to "Таймер сна", "Настройки" to "Оптимизация батареи", "Блог" to "Обновить блог",
                "Архив" to "Название передачи", "Ссылки" to "О приложении", "Плеер" to "Далее в эфире")
            for ((title, marker) in screens) {
                compose.openTab(title)
                compose.waitForText(marker)
            }
        }
    }

    @Test
    fun eachLinkOpensItsUrl() {
        launchApp().use {
            compose.openTab("Ссылки")
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Buttons are clicked by index among the same-labelled nodes, so the expected list
            // follows their on-screen order; after each click, the intent it started is read back
            // from the shadow application.
            val opened = (0 until 3).map { index ->
                compose.onAllNodesWithText("Открыть")[index].performClick()
                shadowOf(app).nextStartedActivity.let { it.action to it.dataString }
            }
            assertEquals(listOf("https://t.me/examplefm_chat", "https://examplefm.example", "https://boosty.to/examplefm")
                .map { Intent.ACTION_VIEW to it }, opened)
        }
    }

    @Test
    fun startsOfflineAndShowsWhatFailed() {
        StubServer.install()
        // Failures are queued for every stub host before launch, so the first requests of the
        // start already fail.
        StubServer.HOSTS.forEach { failNext(it, 0, times = 30) }
        launchApp().use {
            compose.waitForText("История эфира пока недоступна")
            compose.openTab("Архив")
            compose.waitForText("Не удалось связаться с сайтом. Проверьте интернет и повторите.")
        }
        // The queued answers are cleared after the scenario closes, so they do not leak into later
        // tests.
        StubServer.answers.clear()
    }
}
