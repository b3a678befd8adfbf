/*
 * Records listening samples and download outcomes through a persistent store, and posts the queued
 * events to a remote endpoint. `initialize` must run first. It creates the store, restores recent
 * sessions into the clock on the single-thread executor, registers a periodic job, and starts a
 * loop that reconciles downloads and then calls `send` every 30 seconds. `sample` feeds the clock
 * on that same executor and triggers `send` when playback changes. `prepareDownload` and
 * `bindDownload` keep one row per download, which `reconcileDownloads` checks against
 * DownloadManager and turns into a completion event. `send` drains pending events one by one with
 * backoff, and `runBackground` runs one such pass before calling its callback.
 */
package ru.syvirel.app.metrics

import android.app.DownloadManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.syvirel.app.data.ArchiveAudio
import ru.syvirel.app.data.ArchiveDetail
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Each request goes to this base plus the event's endpoint, for example "/downloads" for
 * completion events.
 */
private const val METRICS_BASE_URL = "https://archive-api.example/api/archive"

object ArchiveMetrics {
    /**
     * Session restore and every sample run on this one thread in submission order, so the clock
     * and the last-sample fields are updated by one task at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * With SupervisorJob, a failing child does not cancel the scope, so the polling loop and later
     * send jobs keep working.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards `reconcileDownloads`, which is called both by the polling loop and by
     * `runBackground`.
     */
    private val downloadLock = Any()
    /**
     * Stays null until `initialize`, and also makes repeat `initialize` calls return early.
     */
    private var context: Context? = null
    private var store: MetricsStore? = null
    /**
     * Restore is queued before any later sample task, so samples find the clock set; if restore
     * threw, it stays null and samples record nothing.
     */
    private var clock: ListeningClock? = null
    private var lastTarget: ListeningTarget? = null
    private var lastPlaying = false
    /**
     * Monotonic time of the last sample-triggered send, so wall-clock changes cannot stall or
     * flood sends.
     */
    private var lastSendTick = 0L
    /**
     * Lets `send` skip starting a second drain while one runs, and lets `runBackground` wait for
     * it.
     */
    private var sendJob: Job? = null

    fun initialize(app: Context) {
        if (context != null) return
        context = app.applicationContext
        store = MetricsStore(context!!)
        executor.execute {
            runCatching {
                // Drop sessions older than 30 days, restore the rest into the clock
                val sessions = store!!.rows("sessions").filter {
                    // 30 days is 2,592,000,000 ms; older rows are deleted from the store and left
                    // out of the clock.
                    val keep = System.currentTimeMillis() - it.getLong("created") < 30L * 24 * 60 * 60 * 1000
                    if (!keep) store!!.removeSession(it.getString("key"))
                    keep
                }
                // Sessions are keyed by their "key" field; if keys repeat, the last row wins.
                clock = ListeningClock(sessions.associateBy { it.getString("key") }.toMutableMap())
                sessions.forEach { store!!.listening(it) }
            }
        }
        // Job 32601 runs every 15 minutes on any network and survives reboots; scheduling errors
        // are swallowed.
        runCatching {
            context!!.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(32601, ComponentName(context!!, MetricsJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15L * 60 * 1000).setPersisted(true).build()
            )
        }
        // `send` only launches work, so the 30-second delay does not wait for uploads to finish.
        scope.launch {
            while (isActive) {
                reconcileDownloads(); send(); delay(30_000)
            }
        }
    }

    fun sample(target: ListeningTarget?, playing: Boolean, force: Boolean = false) {
        if (store == null) return
        // Both times are read on the caller's thread, so they reflect when `sample` was called,
        // not when the task runs.
        val monotonic = SystemClock.elapsedRealtime()
        val wall = System.currentTimeMillis()
        executor.execute {
            runCatching {
                clock?.sample(target, playing, monotonic, wall)?.forEach { store!!.listening(it) }
                // Example: lastSendTick 10,000 and monotonic 40,000 give a 30,000 ms gap, so a
                // send fires even with nothing changed.
                if (force || target != lastTarget || playing != lastPlaying || monotonic - lastSendTick >= 30_000) {
                    lastSendTick = monotonic
                    send()
                }
                // These are updated after the check so the next call compares against this one.
                lastTarget = target
                lastPlaying = playing
            }
        }
    }

    /**
     * Returns the id and the tagged URL, or null if anything throws, including a null
     * `downloadUrl` or an uninitialized store.
     */
    fun prepareDownload(detail: ArchiveDetail, audio: ArchiveAudio): Pair<String, String>? = runCatching {
        val id = UUID.randomUUID().toString()
        val url = Uri.parse(audio.downloadUrl!!).buildUpon()
            .appendQueryParameter("download_id", id)
            .appendQueryParameter("source", "android").apply {
                detail.versionId?.let { appendQueryParameter("version_id", it.toString()) }
            }.build().toString()
        // A `job_id` of -1 marks a row that is not yet bound; reconcile then searches all
        // downloads by URL.
        val row = JSONObject().put("download_id", id).put("source", "android")
            .put("episode_id", detail.episode.id).put("version_id", detail.versionId)
            .put("audio_id", audio.id).put("started_at", Instant.now().toString())
            .put("url", url).put("job_id", -1).put("size", audio.sizeBytes).put("sha256", audio.sha256)
        store!!.save("downloads", id, row)
        id to url
    }.getOrNull()

    /**
     * Does nothing if no row has this id or the store is missing.
     */
    fun bindDownload(id: String, job: Long) {
        runCatching {
            store!!.rows("downloads").firstOrNull { it.getString("download_id") == id }?.let {
                it.put("job_id", job); store!!.save("downloads", id, it)
            }
        }
    }

    fun reconcileDownloads(): Unit = synchronized(downloadLock) {
        val store = store ?: return@synchronized
        runCatching {
            val manager = context!!.getSystemService(DownloadManager::class.java)
            // Each row is handled in its own runCatching, so one bad row does not stop the rest;
            // rows older than 30 days are dropped whatever their state.
            store.rows("downloads").forEach { row -> runCatching {
                val id = row.getString("download_id")
                if (Instant.parse(row.getString("started_at"))
                        .isBefore(Instant.now().minusSeconds(30L * 24 * 60 * 60))) {
                    store.removeDownload(id); return@runCatching
                }
                val job = row.getLong("job_id")
                val query = DownloadManager.Query().apply { if (job >= 0) setFilterById(job) }
                manager.query(query).use { c ->
                    // Only the first entry whose URI matches the stored URL is handled
                    while (c.moveToNext()) {
                        if (c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) != row.getString("url")) continue
                        // The id comes from the cursor, so an unbound row still opens the file
                        // that matched its URL.
                        val job = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
                        val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                val size = row.getLong("size")
                                // The hash is passed on only if it is exactly 64 lowercase hex
                                // characters; otherwise null is passed.
                                val sha = row.optString("sha256").takeIf { it.matches(Regex("[0-9a-f]{64}")) }
                                val ok = ParcelFileDescriptor.AutoCloseInputStream(manager.openDownloadedFile(job)).use { stream -> MetricsProtocol.verify(stream, size, sha) }
                                // Only the listed identifying fields are copied, so the URL, size,
                                // hash and job id are never sent.
                                if (ok) store.queue("d:$id", "downloads", JSONObject().apply {
                                    listOf("download_id", "source", "episode_id", "version_id", "audio_id", "started_at")
                                        .forEach { key -> if (row.has(key)) put(key, row.get(key)) }
                                    put("phase", "completed")
                                })
                                // The row is removed whether or not verification passed; a failed
                                // check queues nothing.
                                store.removeDownload(id)
                            }
                            // Pending, running and paused downloads keep their row for a later
                            // pass.
                            DownloadManager.STATUS_FAILED -> store.removeDownload(id)
                        }
                        break
                    }
                }
            } }
        }
    }

    @Synchronized
    fun send() {
        if (store == null || sendJob?.isActive == true) return
        sendJob = scope.launch {
            runCatching {
                // A previous failure set this block, so the pass ends until the time is reached.
                if (store!!.blockedUntil() > System.currentTimeMillis()) return@launch
                val now = System.currentTimeMillis()
                for (event in store!!.pending(now)) {
                    val row = JSONObject(event.payload)
                    // A missing or unparsable `started_at` counts as expired, so the event is
                    // acknowledged without being posted.
                    val expired = runCatching {
                        Instant.parse(row.getString("started_at")).isBefore(Instant.now().minusSeconds(30L * 24 * 60 * 60))
                    }.getOrDefault(true)
                    if (expired) { store!!.acknowledge(event); continue }
                    var retryAfter = 0L
                    val code = runCatching {
                        // Redirects are not followed, so a 3xx falls into the retry branch.
                        val connection = (URL("$METRICS_BASE_URL/${event.endpoint}").openConnection() as HttpURLConnection).apply {
                            connectTimeout = 15_000; readTimeout = 15_000; requestMethod = "POST"; doOutput = true
                            instanceFollowRedirects = false
                            setRequestProperty("Content-Type", "application/json")
                            setRequestProperty("Accept", "application/json")
                        }
                        var status = 0
                        try {
                            connection.outputStream.use { it.write(event.payload.toByteArray()) }
                            status = connection.responseCode
                            if (status == 429) retryAfter = retryAfterMillis(connection.getHeaderField("Retry-After"), System.currentTimeMillis())
                            // A 200 counts only when the JSON body has accepted=true; otherwise it
                            // is treated as 503, as any exception is.
                            if (status == 200) status = if (connection.inputStream.bufferedReader().use { JSONObject(it.readText()).optBoolean("accepted") }) 200 else 503
                        } finally { connection.disconnect() }
                        status
                    }.getOrDefault(503)
                    when (code) {
                        200 -> store!!.acknowledge(event)
                        // These statuses are treated as permanent and rejected instead of retried.
                        400, 403, 404, 409, 413, 422 -> store!!.reject(event)
                        else -> {
                            // Exponential backoff capped at one hour, but never shorter than Retry-After
                            val retry = maxOf(retryAfter,
                                minOf(3_600_000L, 30_000L * (1L shl minOf(event.attempts, 7))))
                            store!!.retry(event, System.currentTimeMillis() + retry)
                            // The whole queue is blocked and this pass ends, so later events wait
                            // too.
                            store!!.blockUntil(System.currentTimeMillis() + retry); return@launch
                        }
                    }
                    // Leaves about 1.1 seconds between posts.
                    delay(1_100)
                }
            }
        }
    }

    /**
     * `done` runs in finally, even if reconcile or send throws, after waiting for the drain that
     * `send` launched.
     */
    fun runBackground(done: () -> Unit) { scope.launch { try { reconcileDownloads(); send(); sendJob?.join() } finally { done() } } }

    /**
     * "120" gives 120,000 ms; an HTTP-date gives its distance from now; both are clamped to 0 to
     * one day, and null or unparsable values give 0.
     */
    fun retryAfterMillis(value: String?, now: Long): Long = value?.toLongOrNull()?.coerceIn(0, 86400)?.times(1000)
        ?: runCatching { ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - now }.getOrDefault(0L).coerceIn(0, 86_400_000)
}
