/*
 * Tests the parsing rules of RadioScheduleRepository by calling its private steps through
 * reflection: track feeds of several JSON shapes, calendar text, site schedule JSON and date
 * labels. It also tests BlogRepository's cache and the cards built from the stub server's posts.
 * Tests that swap the stub data have it pointed back at the default folder afterward.
 */
package ru.syvirel.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.data.BlogRepository
import ru.syvirel.app.data.ProgramEntry
import ru.syvirel.app.data.RadioScheduleRepository
import ru.syvirel.app.data.TrackInfo
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class FeedRulesTest {
    private val repository = RadioScheduleRepository()

    @After
    fun restore() {
        // The default folder, relative to the test's working directory.
        StubServer.data = java.io.File("stubs/data").toPath()
    }

    /** The repository's own private parsing step, as loadProgramData calls it. */
    private fun <T> parse(step: String, vararg args: Any): T {
        // The first declared method with this name; the given arguments must match its parameter
        // types.
        val method = RadioScheduleRepository::class.java.declaredMethods.first { it.name == step }
        method.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return method.invoke(repository, *args) as T
    }

    private fun titles(json: String) = parse<List<TrackInfo>>("extractTrackItems", json).map { it.title }

    @Test
    fun trackFeedsOfSeveralShapesGiveTheirTracks() {
        // Artist and title are joined with a dash; singer and song are read as well, and the
        // string "null" counts as no artist.
        assertEquals(listOf("А - Б", "В"), titles("""[{"artist":"А","title":"Б","time":"10:00"},{"singer":"null","song":"В"}]"""))
        // The program name comes first, and a repeated track appears once.
        assertEquals(listOf("Эфир", "А - Б"), titles("""{"program":"Эфир","data":{"list":[{"artist":"А","title":"Б"},{"artist":"А","title":"Б"}]}}"""))
        // played_at is read as the time label.
        assertEquals("10:00", parse<List<TrackInfo>>("extractTrackItems", """[{"title":"Б","played_at":"10:00"}]""").single().timeLabel)
        // Text that is not JSON gives an empty list rather than an exception.
        assertEquals(emptyList<String>(), titles("not json"))
        // onAir outranks title.
        assertEquals("Сейчас", parse<TrackInfo>("extractCurrentTrack", """{"title":"Свой","onAir":"Сейчас"}""").title)
        // The first item of songs_on_air gives the current track.
        assertEquals("А - Б", parse<TrackInfo>("extractCurrentTrack", """{"status":"ok","songs_on_air":[{"artist":"А","title":"Б"}]}""").title)
        // A top-level title outranks one nested in data.
        assertEquals("Свой", parse<TrackInfo>("extractCurrentTrack", """{"title":"Свой","data":{"title":"Вложенный"}}""").title)
    }

    @Test
    fun theCalendarUnfoldsItsLinesAndReadsEachKindOfTime() {
        val format = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
        // Two hours ahead, so every event built from it is still to come.
        val soon = ZonedDateTime.now(ZoneId.of("UTC")).plusHours(2)
        val later = LocalDate.now().plusDays(2)
        fun event(summary: String, start: String) = "BEGIN:VEVENT\r\nSUMMARY:$summary\r\n$start\r\nEND:VEVENT\r\n"
        // A line break followed by a space continues the line, giving one title; the event is
        // added twice to check that the copy is dropped.
        val ics = event("Дол\r\n гий эфир", "DTSTART:${soon.format(format)}Z") +
            event("Дол\r\n гий эфир", "DTSTART:${soon.format(format)}Z") +
            event("День", "DTSTART;VALUE=DATE:${later.format(DateTimeFormatter.BASIC_ISO_DATE)}") +
            event("Москва", "DTSTART;TZID=Europe/Moscow:${soon.withZoneSameInstant(ZoneId.of("Europe/Moscow")).format(format)}") +
            event("Местное", "DTSTART:${soon.withZoneSameInstant(ZoneId.systemDefault()).format(format)}") +
            event("Неизвестный пояс", "DTSTART;TZID=Nowhere/City:${soon.format(format)}") +
            event("Прошедший", "DTSTART:${soon.minusDays(2).format(format)}Z")
        val entries = parse<List<ProgramEntry>>("extractCalendarEntries", ics)
        // Duplicate, unknown-zone and past events are gone; the all-day event two days ahead comes
        // last.
        assertEquals(listOf("Долгий эфир", "Москва", "Местное", "День"), entries.map { it.title })
        // UTC, Moscow and local times given for the same moment give the same start.
        assertEquals(1, entries.map { it.startEpochMillis }.take(3).distinct().size)
        // An all-day event is labelled midnight.
        assertEquals("00:00", entries.last().timeLabel)
    }

    @Test
    fun theSiteScheduleKeepsEventsInProgressAndAtMostTen() {
        val now = java.time.Instant.now()
        fun event(title: String, startMinutes: Long, endMinutes: Long, allDay: Boolean = false) =
            """{"title":"$title","start":"${now.plusSeconds(startMinutes * 60)}","end":"${now.plusSeconds(endMinutes * 60)}","all_day":$allDay}"""
        val events = listOf(event("Идёт", -10, 10), event("Прошёл", -60, -10), event("Весь день", 0, 1440, allDay = true)) +
            (1..12).map { event("Эфир $it", it * 60L, it * 60L + 30) }
        val entries = parse<List<ProgramEntry>>("extractSiteScheduleEntries", """{"events":[${events.joinToString(",")}]}""")
        // In-progress kept, past and all-day dropped, then only Эфир 1 to 9, since the in-progress
        // event counts toward the ten: 1 + 9 = 10.
        assertEquals(listOf("Идёт") + (1..9).map { "Эфир $it" }, entries.map { it.title })
    }

    @Test
    fun dateLabelsNameTodayTomorrowOrTheDayAndWeekday() {
        val zone = ZoneId.systemDefault()
        assertEquals("Сегодня", parse<String>("buildDateLabel", LocalDate.now(zone), zone))
        assertEquals("Завтра", parse<String>("buildDateLabel", LocalDate.now(zone).plusDays(1), zone))
        assertEquals("5 мая · Пт", parse<String>("buildDateLabel", LocalDate.of(2028, 5, 5), zone))
    }

    @Test
    fun theBlogCacheAndCards() {
        StubServer.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val blog = BlogRepository(context)
        // commit writes at once; the cached post has no link, so loading the cache gives nothing.
        context.getSharedPreferences("bard_radio_blog", Context.MODE_PRIVATE).edit().putString("blog_cache", """[{"title":"Без ссылки"}]""").commit()
        assertEquals(emptyList<Any>(), blog.loadCachedPosts())
        // Eleven cards, the second without a link: the limit of ten comes first.
        val posts = (1..11).joinToString("\n") { if (it == 2) "|Без ссылки|2026-01-01T10:00:00Z|Текст|0" else "post-$it|Пост $it|2026-01-0${it % 9 + 1}T10:00:00+05:00|Текст|1" }
        stubData("posts.txt" to posts)
        val fetched = blog.refreshPosts()
        assertEquals(9, fetched.size)
        // The post's link and cover are built from its first field.
        assertEquals("https://music-station.example/blog/post-1", fetched[0].url)
        assertEquals("https://music-station.example/covers/post-1.png", fetched[0].coverImageUrl)
        assertEquals("2 января 2026, 10:00", fetched[0].dateLabel)
        stubData("posts.txt" to "")
        // An empty answer gives no posts but keeps the earlier cache.
        assertTrue(blog.refreshPosts().isEmpty())
        assertEquals(fetched, blog.loadCachedPosts())
    }
}
