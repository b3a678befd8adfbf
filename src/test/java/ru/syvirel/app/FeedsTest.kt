/*
 * Runs the whole app against the stub server and checks its feeds on screen: the player's on-air,
 * next and history tracks, the programs, manual and 90-second refreshes, and one failing feed. It
 * also checks where programs come from, and the blog tab with opening a post and its cache.
 * Expected tracks are read from the same BuildConfig URLs the app uses, so the checks follow the
 * stub data.
 */
package ru.syvirel.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class FeedsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun restore() {
        // Points the stub server back at its default data after tests that swap it.
        StubServer.data = File("stubs/data").toPath()
    }

    /**
     * Builds the same "artist - title" text the player shows.
     */
    private fun name(track: JSONObject) = track.getString("artist") + " - " + track.getString("title")

    /**
     * The missing text is the failure message, so a failure names it.
     */
    private fun shows(text: String) = assertTrue(text, text in compose.texts())

    @Test
    fun thePlayerShowsTheOnAirFeedsAndRefreshesThem() {
        // Three tracks in the stub's line format, replacing the default playlist.
        stubData("playlist.txt" to "Анна|Утро|3600\nБорис|День|3600\nВера|Вечер|3600\n")
        launchApp().use {
            compose.waitForText("Обновлено в")
            // The current track is the songsOnAir object of the on-air feed.
            val onAir = name(JSONObject(URL(BuildConfig.AIR_TRACKS_URL).readText()).getJSONObject("songsOnAir"))
            shows(onAir)
            shows(name(JSONArray(URL(BuildConfig.NEXT_TRACK_URL).readText()).getJSONObject(0)))
            shows(name(JSONArray(URL(BuildConfig.LAST_TRACK_URL).readText()).getJSONObject(1)))
            // The update time is shown as hours and minutes.
            assertTrue(compose.texts().any { it.matches(Regex("Обновлено в \\d\\d:\\d\\d")) })
            shows("Гость студии: разговор о новых альбомах")
            stubData("playlist.txt" to "Глеб|Песня|3600\n")
            compose.onNodeWithContentDescription("Обновить расписание").performClick()
            compose.waitForText("Глеб - Песня")
            // The history feed fails; the other sections stay filled.
            failNext("a7.radioheart.ru", 500)
            compose.onNodeWithContentDescription("Обновить расписание").performClick()
            // The history feed alone shows its error text, while the track already shown stays.
            compose.waitForText("История эфира пока недоступна")
            shows("Глеб - Песня")
            // Every 90 s the tracks are read again and the programs kept.
            stubData("playlist.txt" to "Дарья|Новая|3600\n", "schedule.txt" to "Другая программа|30|60|0\n")
            idle(90_000)
            compose.waitForText("Дарья - Новая")
            shows("Гость студии: разговор о новых альбомах")
            // After 90 s the new track appears but the changed schedule does not, so programs are
            // not reloaded on that timer.
            compose.onNodeWithText("Другая программа").assertDoesNotExist()
        }
    }

    @Test
    fun programsComeFromTheSiteScheduleOrElseTheCalendar() {
        launchApp().use {
            compose.waitForText("Гость студии: разговор о новых альбомах")
            shows("Ночные песни")
            // This event is absent, showing the programs came from the site schedule.
            compose.onNodeWithText("Фестиваль авторской песни").assertDoesNotExist()
            val labels = compose.texts().filter { it.matches(Regex(".+ · \\d\\d:\\d\\d")) }
            // Five entries carry a day and time label; each day is today, tomorrow, or a date with
            // a short weekday.
            assertEquals(5, labels.size)
            assertTrue(labels.all { it.matches(Regex("(Сегодня|Завтра|\\d+ [а-я]{3} · [А-Я][а-я]) · \\d\\d:\\d\\d")) })
        }
        // Only an all-day event is ahead, which the site schedule leaves out and the calendar lists.
        stubData("schedule.txt" to "Праздник песни|0|1440|1\nПрошедший эфир|-300|60|0\n")
        launchApp().use {
            compose.waitForText("Праздник песни")
            // The all-day event is labelled today at midnight.
            shows("Сегодня · 00:00")
            compose.onNodeWithText("Прошедший эфир").assertDoesNotExist()
        }
    }

    @Test
    fun theBlogShowsTheSitesPostsOpensThemAndKeepsThemForTheNextStart() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        launchApp().use {
            compose.openTab("Блог")
            compose.waitForText("Итоги летнего фестиваля")
            shows("14 августа 2026, 19:30")
            shows("Три дня песен у костра, новые имена и записи концертов.")
            compose.onAllNodesWithText("Открыть на сайте")[0].performClick()
            // Robolectric records the activity the app started, and this call takes it.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://music-station.example/blog/festival-2026", opened.dataString)
        }
        // Blog requests fail for the whole next launch, so the posts shown must come from the
        // cache of the first launch.
        failNext("music-station.example", 503, times = 5)
        launchApp().use {
            compose.openTab("Блог")
            compose.waitForText("Интервью с ведущей вечернего эфира")
        }
    }
}
