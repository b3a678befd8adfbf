/*
 * Checks the archive repository's rules without the UI: which links trustedUrl passes, how a page
 * and a detail are parsed from hand-built JSON, and which texts failed requests carry. The failure
 * test installs the stub server and makes the next requests to the archive host fail with chosen
 * statuses. It then checks the same texts as the view model exposes them.
 */
package ru.syvirel.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.data.ArchiveRepository
import ru.syvirel.app.data.ArchiveRepository.Companion.trustedUrl
import ru.syvirel.app.ui.ArchiveViewModel
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class ArchiveRulesTest {
    @Test
    fun onlyHttpsLinksToTheArchiveHostWithoutUserInfoAreTrusted() {
        // Only https to the exact host passes, with any port, and the link comes back unchanged.
        assertEquals("https://api-host.example/a.mp3", trustedUrl("https://api-host.example/a.mp3"))
        assertEquals("https://api-host.example:8443/a", trustedUrl("https://api-host.example:8443/a"))
        assertNull(trustedUrl("http://api-host.example/a.mp3"))
        // A host that merely begins with the archive host is refused, so the whole host must
        // match.
        assertNull(trustedUrl("https://api-host.example.evil/a.mp3"))
        assertNull(trustedUrl("https://user@api-host.example/a.mp3"))
        // A space makes the link unparseable, and such a link is refused as well.
        assertNull(trustedUrl("https://api-host.example/a b"))
        assertNull(trustedUrl(null))
    }

    @Test
    fun aPageKeepsItsMetaAndCleansItsEpisodes() {
        // The episode has a blank date, an http cover, a negative duration and two series, each of
        // which the parser must clean.
        val page = ArchiveRepository.parsePage(JSONObject("""{"data":[{"id":5,"title":"Т","first_aired_on":" ","cover_url":"http://api-host.example/c.png",
            "duration_ms":-4,"parts_count":2,"series":[{"id":1,"name":"А"},{"id":2,"name":"Б"}]}],"meta":{"current_page":2,"last_page":3,"total":49}}"""))
        // Page, last page and total come from meta, not from the episode list.
        assertEquals(listOf(2, 3, 49), listOf(page.page, page.lastPage, page.total))
        val episode = page.episodes.single()
        assertNull(episode.date)
        // The cover goes through the same link rule, so an http cover becomes null.
        assertNull(episode.coverUrl)
        // A negative duration is clamped to zero.
        assertEquals(0L, episode.durationMs)
        // Series names are joined with a comma and a space in their given order.
        assertEquals("А, Б", episode.series)
    }

    @Test
    fun aDetailDropsUntrustedStreamsAndNamesUnlabelledVersions() {
        // Each part reuses this template; its sha256 is empty and updated_at is null, and both
        // must come out as null.
        val part = """"id":%d,"part":%d,"filename":"f.mp3","size_bytes":10,"stream_url":"%s","download_url":"%s","sha256":"","updated_at":null"""
        // Part 1 streams over https from the host but downloads from another host; part 2 streams
        // over http.
        val detail = ArchiveRepository.parseDetail(JSONObject("""{"data":{"id":1,"title":"Т","series":[],"description":null,"selected_version_id":null,
            "versions":[{"id":7,"number":1,"label":"Эфир"},{"id":8,"number":2,"label":" "},{"id":9,"number":3,"label":null}],
            "audio":[{${part.format(1, 1, "https://api-host.example/1", "https://other.example/1")}},{${part.format(2, 2, "http://api-host.example/2", "https://api-host.example/2")}}]}}"""))
        // A blank or null label becomes the word for version followed by the version's number.
        assertEquals(listOf("Эфир", "Версия 2", "Версия 3"), detail.versions.map { it.label })
        assertNull(detail.versionId)
        assertEquals("", detail.description)
        // Part 2 is dropped whole because its stream link fails the rule; part 1 stays and only
        // loses its download link.
        val audio = detail.audio.single()
        assertEquals(1, audio.part)
        assertNull(audio.downloadUrl)
        assertNull(audio.sha256)
        assertNull(audio.updatedAt)
    }

    @Test
    fun failedRequestsCarryTextsForTheReader() {
        StubServer.install()
        // A 204 counts as a failure too and gets the general HTTP text with its code, as the last
        // expected text shows.
        val texts = listOf(404, 422, 429, 500, 204).map { status ->
            failNext("api-host.example", status)
            // A new repository per status; the cast fails the test if the failure is not an
            // IOException.
            runCatching { ArchiveRepository().detail(1) }.exceptionOrNull() as IOException
        }.map { it.message }
        assertEquals(listOf("Передача или архив сейчас недоступны.", "Проверьте параметры поиска.",
            "Слишком много запросов. Подождите минуту и повторите.", "Сайт временно недоступен (HTTP 500). Повторите позже.",
            "Сайт временно недоступен (HTTP 204). Повторите позже."), texts)
        // The list shows such a text as it is, and a connection problem as one text of its own. The
        // view model asks for the filters too.
        failNext("api-host.example", 429, times = 2)
        val model = ArchiveViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Polls until the first load ends, so the error is read only after both requests have
        // failed.
        until { !model.state.value.loading }
        assertEquals("Слишком много запросов. Подождите минуту и повторите.", model.state.value.error)
        // HttpURLConnection tries a GET once more on a kept-alive connection that broke.
        failNext("api-host.example", 0, times = 2)
        model.refresh()
        until { !model.state.value.loading }
        assertEquals("Не удалось связаться с сайтом. Проверьте интернет и повторите.", model.state.value.error)
    }
}
