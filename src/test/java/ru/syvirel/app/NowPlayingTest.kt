/*
 * Checks the now-playing title. During live playback the title carried by the stub stream must
 * show, and it must be replaced when the stub's playlist changes. The private readIcyTitle parser
 * must decode single metadata blocks or reject them. The @After step also points the stub back at
 * its stock data folder, which stubData may have replaced.
 */
package ru.syvirel.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.playback.RadioPlaybackManager
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class NowPlayingTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun release() {
        RadioPlaybackManager.stopAndRelease()
        StubServer.data = File("stubs/data").toPath()
    }

    @Test
    fun theStreamsIcyTitleShowsWhileLivePlaysAndALaterOneReplacesIt() {
        launchApp().use {
            compose.waitForText("Обновлено в")
            compose.onNodeWithText("Слушать").performClick()
            until { RadioPlaybackManager.state().value.nowPlaying != null }
            val first = RadioPlaybackManager.state().value.nowPlaying!!
            compose.waitForText(first)
            // The station moves on to another song.
            stubData("playlist.txt" to "Новый голос|Первая песня|600\n")
            // 40 s gives the stream time to reach a metadata block that carries the new playlist
            // line.
            until(40) { RadioPlaybackManager.state().value.nowPlaying == "Новый голос - Первая песня" }
            compose.waitForText("Новый голос - Первая песня")
            compose.onNodeWithText(first).assertDoesNotExist()
        }
    }

    private fun icyTitle(metadata: ByteArray): String? {
        // readIcyTitle is private, so it is reached by reflection and invoked on the manager
        // object.
        val read = RadioPlaybackManager::class.java.getDeclaredMethod("readIcyTitle", InputStream::class.java, Int::class.javaPrimitiveType)
        read.isAccessible = true
        // Pads the metadata with zero bytes to a multiple of 16; 40 bytes become 48, announced by
        // a length byte of 3.
        val block = metadata.copyOf((metadata.size + 15) / 16 * 16)
        // Four audio bytes, matching the interval of 4 passed below, then the length byte and the
        // block.
        val stream = byteArrayOf(1, 2, 3, 4) + byteArrayOf((block.size / 16).toByte()) + block
        return read.invoke(RadioPlaybackManager, ByteArrayInputStream(stream), 4) as String?
    }

    @Test
    fun icyTitlesDecodeAsUtf8OrLatin1AndSkipBlocksWithoutATitle() {
        assertEquals("Ольга Северная - Дорога", icyTitle("StreamTitle='Ольга Северная - Дорога';".toByteArray()))
        assertEquals("Café - Été", icyTitle("StreamTitle='Café - Été';".toByteArray(Charsets.ISO_8859_1)))
        assertNull(icyTitle("StreamUrl='https://station.example';".toByteArray()))
        assertNull(icyTitle("StreamTitle='Bard-Radio';".toByteArray()))
        assertNull(icyTitle(ByteArray(0)))
    }
}
