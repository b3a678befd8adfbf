/*
 * Drives the app through an archive episode and checks listening metrics end to end. Playing from
 * the start and pausing must send a listening record to the stub server, and the same session must
 * be kept in the local metrics store. Moving the activity to the background must send a later,
 * longer sample.
 */
package ru.syvirel.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.metrics.MetricsStore
import ru.syvirel.app.playback.RadioPlaybackManager
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class ListeningMetricsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Bodies of the requests StubServer accepted whose endpoint is listening; the test treats
     * last() as the newest record.
     */
    private fun listened() = StubServer.accepted.filter { it.getString("endpoint") == "listening" }.map { it.getJSONObject("body") }

    @Test
    fun archiveListeningIsCountedStoredAndSent() {
        launchApp().use { scenario ->
            compose.openEpisode("Песни о дороге")
            compose.onNodeWithText("Слушать с начала").performClick()
            until { RadioPlaybackManager.state().value.positionMs >= 3_000 }
            compose.onNodeWithText("Пауза").performClick()
            // 2 500 rather than 3 000 leaves slack between the position seen at 3 s and the amount
            // credited when the pause is sampled.
            until { listened().any { it.getLong("listened_ms") >= 2_500 } }
            val record = listened().last()
            assertEquals(listOf(1, 11, 111, "android"), listOf("episode_id", "version_id", "audio_id", "source").map(record::get))
            assertTrue(record.getString("session_id").isNotEmpty() && record.getString("started_at").endsWith("Z"))
            val stored = MetricsStore(ApplicationProvider.getApplicationContext<Context>()).rows("sessions").single()
            assertEquals(record.getString("session_id"), stored.getString("session_id"))
            // Leaving the app forces a sample too.
            compose.onNodeWithText("Продолжить").performClick()
            until { RadioPlaybackManager.state().value.isPlaying }
            // Counting the records first means only a sample sent after the lifecycle change can
            // satisfy the wait below.
            val before = listened().size
            idle(1_000)
            scenario.moveToState(Lifecycle.State.CREATED)
            until { listened().size > before }
            assertTrue(listened().last().getLong("listened_ms") > record.getLong("listened_ms"))
        }
    }
}
