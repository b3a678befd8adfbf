/*
 * Shared test helpers for launching the app against StubServer, changing the stub's data and
 * failures, and advancing Robolectric's main looper clock alongside real time. They also find tabs
 * and texts in the Compose semantics tree and provide a content provider that serves downloaded
 * files. StubServer's data folder and queued answers are global state shared by every test.
 */
package ru.syvirel.app

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Opens the episode's detail from the Archive tab and waits until it has loaded. */
fun ComposeTestRule.openEpisode(title: String) {
    openTab("Архив")
    waitForText(title)
    // The title is clicked only after it has appeared, and the detail counts as loaded once its
    // downloads button shows.
    onNode(hasText(title)).performClick()
    waitForText("Открыть загрузки")
}

fun ComposeTestRule.pressBack(scenario: ActivityScenario<MainActivity>) {
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Starts the app from its manifest, as Android would, against the stubs. */
fun launchApp(): ActivityScenario<MainActivity> {
    // The stub is installed before the activity starts, so the app's first requests already reach
    // it.
    StubServer.install()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Points the stub at a copy of its data folder with these files replaced; [StubServer.data] is reset after the test. */
fun stubData(vararg files: Pair<String, String>) {
    val folder = java.nio.file.Files.createTempDirectory("stub-data")
    // Only entries directly in stubs/data are copied; a directory copied by copyTo arrives empty.
    java.io.File("stubs/data").listFiles()!!.forEach { it.copyTo(folder.resolve(it.name).toFile()) }
    files.forEach { (name, text) -> folder.resolve(name).toFile().writeText(text) }
    StubServer.data = folder
}

/** The stub answers the host's next requests with that status (0: a broken connection). */
fun failNext(host: String, status: Int, times: Int = 1, retryAfter: String? = null) = repeat(times) {
    // One queued entry per failure, each holding the status as text and the optional Retry-After
    // value.
    StubServer.answers.getOrPut(host) { java.util.concurrent.ConcurrentLinkedQueue() }.add(arrayOf(status.toString(), retryAfter))
}

/** Lets the main thread run for that long on Robolectric's clock, in steps as the clock would tick. */
fun idle(millis: Long) {
    // For 250 ms the steps are 100, 100 and 50, so timers fire in order as the clock passes them.
    for (step in 0 until millis step 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100, millis - step)))
}

/** Runs Robolectric's clock in small steps, beside real time for the network, until the condition holds. */
fun until(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        // check throws IllegalStateException once the real-time deadline passes; a condition that
        // is already true returns at once.
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        idle(100)
        // The short real sleep gives background threads, such as network calls, time to progress.
        Thread.sleep(20)
    }
}

/** The bottom bar's item with that title. */
fun tab(title: String) = hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

fun ComposeTestRule.openTab(title: String) {
    onNode(tab(title)).performClick()
    waitForIdle()
}

/**
 * Matches substrings, so a label prefix matches the full line; waitUntil fails after the timeout,
 * 15 s by default.
 */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Every text the screen shows, in tree order. */
fun ComposeTestRule.texts(): List<String> {
    // Depth-first over the unmerged tree, so merged nodes still list every text: a node's own
    // texts, then its editable text, then its children's.
    fun walk(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::walk)
    return walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/**
 * DownloadManager.openDownloadedFile reads through the "downloads" provider, which Robolectric
 * lacks: this one serves the files that a test put in [files] under their download ids.
 */
class DownloadedFiles : android.content.ContentProvider() {
    override fun onCreate() = true
    /**
     * The id is parsed from the URI's last segment; an id that no test registered gives
     * FileNotFoundException.
     */
    override fun openFile(uri: android.net.Uri, mode: String): android.os.ParcelFileDescriptor =
        android.os.ParcelFileDescriptor.open(files[android.content.ContentUris.parseId(uri)] ?: throw java.io.FileNotFoundException("$uri"),
            android.os.ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun getType(uri: android.net.Uri) = null
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val files = mutableMapOf<Long, java.io.File>()

        /**
         * Registers the provider under the downloads authority that DownloadManager reads through.
         */
        fun register() = org.robolectric.Robolectric.setupContentProvider(DownloadedFiles::class.java, "downloads")

        /** Completes the download: the file holds what its URL serves. */
        fun complete(request: android.app.DownloadManager.Request) {
            val shadow = shadowOf(request)
            val file = java.io.File.createTempFile("download", ".mp3")
            // The URL is fetched with java.net.URL, so the file holds whatever that address
            // answers.
            file.writeBytes(java.net.URL(shadow.uri.toString()).readBytes())
            files[shadow.id] = file
            // Setting the status last means the file is already in files by the time the download
            // reports success.
            shadow.status = android.app.DownloadManager.STATUS_SUCCESSFUL
        }
    }
}
