/*
 * Checks the live stream through RadioPlaybackManager and the UI: the smooth start that raises
 * volume from near zero to the set level, pausing, a stream that keeps failing, and
 * PlaybackService handing out the shared media session and stopping itself. The manager is global,
 * so each test releases its player afterwards to keep state from leaking into the next test.
 */
package ru.syvirel.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.syvirel.app.playback.PlaybackService
import ru.syvirel.app.playback.RadioPlaybackManager

@RunWith(AndroidJUnit4::class)
class LiveRadioTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each access asks the manager again rather than holding a player that may have
     * been replaced.
     */
    private val player get() = RadioPlaybackManager.getPlayer(ApplicationProvider.getApplicationContext())

    @After
    fun release() = RadioPlaybackManager.stopAndRelease()

    @Test
    fun playFadesTheStreamInAndPauseStopsTheSession() {
        launchApp().use {
            RadioPlaybackManager.setSmoothStartEnabled(true)
            RadioPlaybackManager.setVolume(0.6f)
            compose.waitForText("Обновлено в")
            compose.onNodeWithText("Слушать").performClick()
            // Right after the tap the fade has barely begun, so volume is still under 0.1 of the
            // 0.6 target; 3.5 s of clock later it must have reached 0.6.
            assertTrue(player.volume < 0.1f)
            assertEquals("Буферизация", RadioPlaybackManager.state().value.status)
            until { RadioPlaybackManager.state().value.isPlaying }
            idle(3_500)
            assertEquals(0.6f, player.volume, 0.001f)
            assertTrue(player.currentPosition > 0)
            compose.onNodeWithText("Пауза").performClick()
            assertFalse(RadioPlaybackManager.state().value.isPlaying)
            compose.onNodeWithText("Слушать").assertExists()
        }
    }

    @Test
    fun aStreamThatFailsShowsItsError() {
        launchApp().use {
            compose.waitForText("Обновлено в")
            // Twenty queued 503 answers, so the stream's further attempts keep failing within the
            // 30 s wait below.
            failNext("a7.radioheart.ru", 503, times = 20)
            compose.onNodeWithText("Слушать").performClick()
            until(30) { RadioPlaybackManager.state().value.status == "Ошибка потока" }
            compose.waitForText("Ошибка потока")
        }
    }

    @Test
    fun theServiceHandsOutTheSessionAndStopsWhenNothingIsToPlay() {
        launchApp().use {
            val service = Robolectric.buildService(PlaybackService::class.java).create().get()
            val controller = MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, android.os.Bundle.EMPTY)
            assertSame(RadioPlaybackManager.getMediaSession(service), service.onGetSession(controller))
            assertSame(player, service.onGetSession(controller).player)
            // With the task removed and nothing playing, the service is expected to stop itself.
            service.onTaskRemoved(null)
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }
}
