/*
 * Follows one episode part's download through the system DownloadManager as Robolectric's shadow
 * reports it: queued, running with progress, saved, failed, deleted and cancelled. The test sets
 * each request's shadow status and byte count, advances time with idle, and then checks the card's
 * text.
 */
package ru.syvirel.app

import android.app.DownloadManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ArchiveDownloadTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val manager get() = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(DownloadManager::class.java)
    private val downloads get() = shadowOf(manager)

    /**
     * The newest request is the one with the highest id among all rows the manager's query
     * returns; use closes the cursor, and max throws if the query is empty.
     */
    private fun newest(): DownloadManager.Request {
        val id = manager.query(DownloadManager.Query()).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.max() }
        return downloads.getRequest(id)
    }

    @Test
    fun aPartDownloadIsFollowedOnItsCard() {
        DownloadedFiles.register()
        launchApp().use {
            compose.openEpisode("Песни о дороге")
            compose.onAllNodesWithText("Скачать")[0].performClick()
            compose.waitForText("Скачивание начато. Прогресс и результат доступны в системных загрузках. Файл: Загрузки/Bard-Radio.")
            assertEquals(1, downloads.requestCount)
            val first = newest()
            val url = shadowOf(first).uri.toString()
            // The URL must point at the part's media with the download flags; the message argument
            // prints the actual URL if the check fails.
            assertTrue(url, url.startsWith("https://api-host.example/media/111.wav?download=1&download_id=") && url.contains("&source=android"))
            idle(1_000)
            compose.waitForText("В очереди")
            shadowOf(first).status = DownloadManager.STATUS_RUNNING
            // At 50% this implies a total of about 64 KB, so one-decimal rounding shows 0.0 of 0.1
            // MB.
            shadowOf(first).bytesSoFar = 32_022
            idle(1_000)
            compose.waitForText("Скачивается")
            compose.waitForText("50% · 0.0 из 0.1 МБ")
            compose.onNodeWithText("Фоновая загрузка").performClick()
            // A second start while the first request is still active gives an already-queued
            // notice instead of a new request.
            compose.waitForText("Этот файл уже находится в очереди загрузки.")
            DownloadedFiles.complete(first)
            idle(1_000)
            compose.waitForText("Сохранено")
            compose.onNodeWithText("Слушать").performClick()
            // Once the file is saved, the listen action points to the system downloads instead of
            // playing.
            compose.waitForText("Файл уже скачан. Он доступен в системных загрузках.")
            // Downloading again after the save starts a fresh request, which the test then marks
            // failed.
            compose.onNodeWithText("Скачать").performClick()
            compose.waitForText("Скачивание начато.")
            shadowOf(newest()).status = DownloadManager.STATUS_FAILED
            idle(1_000)
            compose.waitForText("Ошибка")
            compose.onNodeWithText("Открыть загрузки").assertExists()
            // Delete removes the saved file, and cancel a running download, from DownloadManager.
            compose.onNodeWithText("Удалить").performClick()
            compose.waitForText("Скачать")
            // The first request is gone from the shadow manager, so deleting also removed the
            // saved file's entry.
            assertNull(downloads.getRequest(shadowOf(first).id))
            compose.onNodeWithText("Скачать").performClick()
            compose.waitForText("Скачивание начато.")
            val running = newest()
            shadowOf(running).status = DownloadManager.STATUS_RUNNING
            idle(1_000)
            // A running download's card offers cancel, and cancelling removes that request too.
            compose.waitForText("Отменить")
            compose.onNodeWithText("Отменить").performClick()
            compose.waitForText("Скачать")
            assertNull(downloads.getRequest(shadowOf(running).id))
        }
    }
}
