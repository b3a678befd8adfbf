/*
 * Holds one process-wide media3 player that plays either the live stream or a multi-part archive
 * episode, and publishes everything the UI needs through a single StateFlow of PlaybackUiState.
 * Settings for buffer, volume, smooth start, auto-start, keep-playing and equalizer live in
 * private SharedPreferences and are re-read on each access once initialize has stored the
 * application context; before that the getters return defaults. Most entry points end in
 * updatePlaybackState, which re-derives the UI state from the player, samples archive listening
 * metrics and starts or stops the ICY title poller. Fade-in, sleep timer, archive progress and
 * metadata polling each run as a coroutine kept in its own field so it can be cancelled. Changing
 * the buffer size rebuilds the player, because the load control is fixed when the player is built.
 */
package ru.syvirel.app.playback

import android.content.Context
import android.content.Intent
import android.media.audiofx.Equalizer
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.syvirel.app.data.ArchiveDetail
import ru.syvirel.app.metrics.ArchiveMetrics
import ru.syvirel.app.metrics.ListeningTarget

/**
 * Singleton, so its player, media session, equalizer and jobs are shared by every caller in the
 * process; the scope runs on the main dispatcher, and only the metadata poller switches to IO.
 */
object RadioPlaybackManager {
    /**
     * The same address serves as the player's media item and as the target of the separate ICY
     * metadata connection.
     */
    private const val LIVE_URL = "http://a7.radioheart.ru:8010/RH4465"
    private const val TIMER_TICK_MS = 1000L
    /**
     * Gives 12_000 / 250 = 48 volume steps in fadeOutAndPause, and is also the window in which the
     * sleep timer reports isFadingOut.
     */
    private const val FADE_OUT_DURATION_MS = 12_000L
    private const val FADE_STEP_MS = 250L
    /**
     * Gives 3_000 / 120 = 25 volume steps in startPlayback.
     */
    private const val SMOOTH_START_DURATION_MS = 3_000L
    private const val SMOOTH_START_STEP_MS = 120L

    private const val PREFS_NAME = "bard_radio_playback"
    private const val KEY_BUFFER_SECONDS = "buffer_seconds"
    private const val KEY_KEEP_PLAYING_ON_CLOSE = "keep_playing_on_close"
    private const val KEY_SMOOTH_START = "smooth_start"
    private const val KEY_AUTO_START = "auto_start"
    private const val KEY_VOLUME = "volume"
    private const val KEY_EQUALIZER_ENABLED = "equalizer_enabled"
    /**
     * Band keys are this prefix plus the band index, for example "equalizer_band_3".
     */
    private const val KEY_EQUALIZER_BAND_PREFIX = "equalizer_band_"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starts with the default bands so the UI has something to draw before initialize runs.
     */
    private val state = MutableStateFlow(PlaybackUiState(equalizer = EqualizerUiState(bands = defaultEqualizerBands())))
    private var exoPlayer: ExoPlayer? = null
    private var progressJob: Job? = null
    private var timerJob: Job? = null
    private var metadataJob: Job? = null
    private var fadeInJob: Job? = null
    /**
     * Makes auto-start fire once; stopAndRelease clears it, while stopPlaybackSession and a player
     * rebuild leave it set.
     */
    private var launchHandled: Boolean = false
    /**
     * Non-null means archive mode; togglePlayback, the progress loop, the poller and the status
     * text all branch on it.
     */
    private var currentArchive: ArchiveDetail? = null
    private var equalizer: Equalizer? = null
    private var appContext: Context? = null
    private var mediaSession: MediaSession? = null

    /**
     * Needs appContext; every reader checks appContext != null first, so the lazy is first touched
     * only after initialize and then keeps that first context.
     */
    private val preferences by lazy {
        appContext!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Defaults to 30 seconds; 0 selects the minimal buffer in buildLoadControl.
     */
    private val selectedBufferSeconds: Int
        get() = if (appContext != null) preferences.getInt(KEY_BUFFER_SECONDS, 30) else 30

    private val smoothStartEnabled: Boolean
        get() = if (appContext != null) preferences.getBoolean(KEY_SMOOTH_START, true) else true

    private val autoStartEnabled: Boolean
        get() = if (appContext != null) preferences.getBoolean(KEY_AUTO_START, false) else false

    /**
     * Clamped to 0..1 even if the stored value lies outside that range.
     */
    private val savedVolume: Float
        get() = if (appContext != null) preferences.getFloat(KEY_VOLUME, 0.8f).coerceIn(0f, 1f) else 0.8f

    private val equalizerAutoEnabled: Boolean
        get() = if (appContext != null) preferences.getBoolean(KEY_EQUALIZER_ENABLED, false) else false

    /**
     * Idempotent: returns the existing player, otherwise builds one for the live stream without
     * preparing it, so nothing plays until startPlayback or playArchive.
     */
    fun initialize(context: Context): ExoPlayer {
        exoPlayer?.let { return it }
        // Must be set before syncPersistentState and the builder, since both read preferences
        // through it.
        appContext = context.applicationContext
        syncPersistentState()
        val player = ExoPlayer.Builder(appContext!!)
            .setLoadControl(buildLoadControl(selectedBufferSeconds))
            .build()
        // The true argument lets the player manage audio focus itself.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true,
        )
        // Pauses playback when the audio output becomes noisy, such as headphones being unplugged.
        player.setHandleAudioBecomingNoisy(true)
        player.volume = savedVolume
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(LIVE_URL)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle("Bard-Radio")
                        .setArtist("Интернет-радиостанция")
                        .build(),
                )
                .build(),
        )
        player.addListener(playerListener)
        // Has to be assigned before recreateMediaSession, which fails through checkNotNull without
        // it.
        exoPlayer = player
        // The player reports only later changes of its audio session, so the equalizer attaches
        // to the first one here.
        playerListener.onAudioSessionIdChanged(player.audioSessionId)
        recreateMediaSession()
        updatePlaybackState()
        return player
    }

    /**
     * Builds the player if needed, then starts live playback at most once per launchHandled cycle
     * and only when auto-start is on.
     */
    fun handleAppLaunch(context: Context) {
        val player = initialize(context)
        if (launchHandled) return
        launchHandled = true
        if (autoStartEnabled && !player.isPlaying) {
            startPlayback(player)
        }
    }

    fun getPlayer(context: Context): ExoPlayer = initialize(context)

    fun getMediaSession(context: Context): MediaSession {
        initialize(context)
        // The session can be null after releasePlayerOnly rebuilt nothing, so one is created on
        // demand.
        return mediaSession ?: recreateMediaSession()
    }

    fun state(): StateFlow<PlaybackUiState> = state.asStateFlow()

    /**
     * Three cases: in archive mode it switches back to live; with live audio playing, wanting to
     * play or buffering it stops and releases the player; otherwise it starts live playback on a
     * fresh player.
     */
    fun togglePlayback(context: Context) {
        if (currentArchive != null) {
            currentArchive = null
            progressJob?.cancel()
            state.update { it.copy(nowPlaying = null) }
            val player = initialize(context)
            // Stops before replacing the items so the archive parts are dropped before the live
            // item is set.
            player.stop()
            player.setMediaItem(
                MediaItem.Builder()
                    .setUri(LIVE_URL)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle("Bard-Radio")
                            .setArtist("Интернет-радиостанция")
                            .build(),
                    )
                    .build(),
            )
            startPlayback(player)
            updatePlaybackState()
            return
        }
        val player = exoPlayer
        // Counting buffering and playWhenReady as "on" means a tap while still connecting stops
        // instead of starting a second time.
        if (player?.isPlaying == true || player?.playWhenReady == true || player?.playbackState == Player.STATE_BUFFERING) {
            stopPlaybackSession()
        } else {
            startFreshPlayback(context)
        }
        updatePlaybackState()
    }

    fun playArchive(context: Context, detail: ArchiveDetail) {
        // Throws IllegalArgumentException for an episode with no audio parts.
        require(detail.audio.isNotEmpty())
        val player = initialize(context)
        // The fade-in would otherwise keep raising volume over the archive, and the live title
        // poller would overwrite the episode title.
        fadeInJob?.cancel()
        metadataJob?.cancel()
        metadataJob = null
        currentArchive = detail
        player.stop()
        // The media ID format is rebuilt in flushArchiveMetrics to find the part being played, so
        // both must stay identical.
        player.setMediaItems(
            detail.audio.map { audio ->
                MediaItem.Builder()
                    .setMediaId("archive:${detail.episode.id}:${audio.id}")
                    .setUri(audio.streamUrl)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(detail.episode.title)
                            .setArtist(if (detail.audio.size > 1) "Bard-Radio · часть ${audio.part}" else "Bard-Radio")
                            .setArtworkUri(detail.episode.coverUrl?.let(Uri::parse))
                            .build(),
                    )
                    .build()
            },
        )
        // Resets volume because a cancelled fade-in may have left it part way up.
        player.volume = savedVolume
        startPlaybackService()
        player.prepare()
        player.play()
        progressJob?.cancel()
        // Refreshes position every 500 ms; the loop ends by itself once currentArchive becomes
        // null.
        progressJob = scope.launch {
            while (isActive && currentArchive != null) {
                updatePlaybackState()
                delay(500)
            }
        }
        updatePlaybackState()
    }

    fun toggleArchive() {
        val player = exoPlayer ?: return
        if (currentArchive == null) return
        // An ended playlist still has playWhenReady set, so it is treated as paused and restarted
        // instead.
        if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) {
            player.pause()
        } else {
            startPlaybackService()
            // After the end it restarts from the first part at 0; from IDLE, after a stop or
            // error, it must prepare again.
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0, 0)
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        }
        updatePlaybackState()
    }

    fun seekArchive(positionMs: Long) {
        if (currentArchive != null) {
            // Seeks inside the current part; negative positions become 0.
            exoPlayer?.seekTo(positionMs.coerceAtLeast(0L))
        }
        updatePlaybackState()
    }

    fun changeArchivePart(delta: Int) {
        val player = exoPlayer ?: return
        if (currentArchive == null) return
        // Clamps to the playlist, so with 3 parts at index 2 and delta +1, coerceIn(0, 2) keeps
        // index 2; the new part always starts at 0.
        player.seekTo((player.currentMediaItemIndex + delta).coerceIn(0, player.mediaItemCount - 1), 0L)
        updatePlaybackState()
    }

    fun setVolume(volume: Float) {
        val normalized = volume.coerceIn(0f, 1f)
        if (appContext != null) preferences.edit().putFloat(KEY_VOLUME, normalized).apply()
        // While a fade-in runs, only the preference changes, and the fade reaches it on its last
        // step.
        if (fadeInJob?.isActive != true) exoPlayer?.volume = normalized
        state.update { it.copy(volume = normalized) }
    }

    fun startSleepTimer(durationMillis: Long) {
        // Zero or negative durations cancel any running timer instead of starting one.
        if (durationMillis <= 0L) {
            cancelSleepTimer()
            return
        }
        timerJob?.cancel()
        // Throws if initialize never ran; restores full volume in case an earlier fade-out was
        // interrupted.
        getPlayer(appContext!!).volume = savedVolume
        state.update { current -> current.copy(sleepTimer = SleepTimerState(durationMillis, durationMillis, true, false)) }
        timerJob = scope.launch {
            var remaining = durationMillis
            // Counts down in 1 s ticks; with 2_500 ms it goes 1_500, 500, -500, and the last value
            // is shown as 0 before the fade starts.
            while (remaining > 0L) {
                delay(TIMER_TICK_MS)
                remaining -= TIMER_TICK_MS
                // The last stretch before the timer ends is shown as fading out
                val fadingOut = remaining in 1L until FADE_OUT_DURATION_MS
                state.update { current ->
                    current.copy(
                        sleepTimer = SleepTimerState(
                            totalMillis = durationMillis,
                            remainingMillis = remaining.coerceAtLeast(0L),
                            isRunning = remaining > 0L,
                            isFadingOut = fadingOut,
                        ),
                    )
                }
            }
            // Runs inside timerJob, so cancelSleepTimer also stops a fade-out already in progress.
            fadeOutAndPause()
        }
    }

    fun cancelSleepTimer() {
        timerJob?.cancel()
        timerJob = null
        // Restores volume because cancelling may stop the fade-out half way.
        exoPlayer?.volume = savedVolume
        state.update { current -> current.copy(sleepTimer = SleepTimerState()) }
    }

    fun setEqualizerEnabled(enabled: Boolean) {
        if (appContext != null) preferences.edit().putBoolean(KEY_EQUALIZER_ENABLED, enabled).apply()
        // The choice is saved even with no effect attached, and attachEqualizer applies it to the
        // next audio session.
        equalizer?.enabled = enabled
        state.update { current -> current.copy(equalizer = current.equalizer.copy(enabled = enabled)) }
        updateEqualizerState()
    }

    fun setBandLevel(band: Short, level: Short) {
        // An out-of-range band index is ignored.
        val currentBand = state.value.equalizer.bands.getOrNull(band.toInt()) ?: return
        // Clamped to the range shown in the state, which updateEqualizerState fills from the
        // effect.
        val clamped = level.coerceIn(currentBand.minLevel, currentBand.maxLevel)
        if (appContext != null) preferences.edit().putInt(KEY_EQUALIZER_BAND_PREFIX + band, clamped.toInt()).apply()
        // Errors from the effect are swallowed; the saved level still applies on the next attach.
        runCatching { equalizer?.setBandLevel(band, clamped) }
        state.update { current ->
            val bands = current.equalizer.bands.mapIndexed { index, value ->
                if (index == band.toInt()) value.copy(level = clamped) else value
            }
            current.copy(equalizer = current.equalizer.copy(bands = bands))
        }
        // Replaces the optimistic state with levels read back from the effect.
        updateEqualizerState()
    }

    fun setBufferSeconds(seconds: Int) {
        // Negative values become 0, the minimal-buffer setting.
        val normalized = seconds.coerceAtLeast(0)
        if (appContext != null) preferences.edit().putInt(KEY_BUFFER_SECONDS, normalized).apply()
        // In archive mode the value is only saved; it takes effect the next time the player is
        // built.
        if (currentArchive != null) {
            updatePlaybackState()
            return
        }
        val wasPlaying = exoPlayer?.isPlaying == true || exoPlayer?.playWhenReady == true || exoPlayer?.playbackState == Player.STATE_BUFFERING
        val currentVolume = exoPlayer?.volume ?: savedVolume
        // The load control is fixed at build time, so the player is released and rebuilt with the
        // new buffer, keeping its volume and play state.
        releasePlayerOnly()
        appContext?.let { context ->
            val player = initialize(context)
            player.volume = currentVolume
            if (wasPlaying) startPlayback(player)
        }
        updatePlaybackState()
    }

    fun setKeepPlayingOnClose(enabled: Boolean) {
        if (appContext != null) preferences.edit().putBoolean(KEY_KEEP_PLAYING_ON_CLOSE, enabled).apply()
        state.update { it.copy(keepPlayingOnClose = enabled) }
    }

    fun setSmoothStartEnabled(enabled: Boolean) {
        if (appContext != null) preferences.edit().putBoolean(KEY_SMOOTH_START, enabled).apply()
        state.update { it.copy(smoothStartEnabled = enabled) }
    }

    fun setAutoStartEnabled(enabled: Boolean) {
        if (appContext != null) preferences.edit().putBoolean(KEY_AUTO_START, enabled).apply()
        state.update { it.copy(autoStartEnabled = enabled) }
    }

    /**
     * Defaults to false, including before initialize.
     */
    fun shouldKeepPlayingOnClose(): Boolean = if (appContext != null) {
        preferences.getBoolean(KEY_KEEP_PLAYING_ON_CLOSE, false)
    } else {
        false
    }

    /**
     * Full teardown: unlike stopPlaybackSession it also stops the fade-in and poller directly,
     * clears launchHandled so auto-start can fire again, and re-reads saved settings.
     */
    fun stopAndRelease() {
        // Forced sample with no target and not playing, taken before currentArchive is cleared.
        ArchiveMetrics.sample(null, false, true)
        currentArchive = null
        progressJob?.cancel()
        timerJob?.cancel()
        timerJob = null
        metadataJob?.cancel()
        metadataJob = null
        fadeInJob?.cancel()
        fadeInJob = null
        launchHandled = false
        equalizer?.release()
        equalizer = null
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
        mediaSession?.release()
        mediaSession = null
        // Runs after equalizer is set to null, so sessionAttached ends up false.
        syncPersistentState()
        stopPlaybackService()
        state.update { current ->
            current.copy(
                archiveEpisodeId = null,
                archiveTitle = null,
                isPlaying = false,
                isBuffering = false,
                status = "",
                nowPlaying = null,
                sleepTimer = SleepTimerState(),
                equalizer = current.equalizer.copy(sessionAttached = false),
            )
        }
    }

    /**
     * Stops and releases the player but leaves launchHandled set and the saved settings in state
     * as they are.
     */
    fun stopPlaybackSession() {
        ArchiveMetrics.sample(null, false, true)
        currentArchive = null
        progressJob?.cancel()
        timerJob?.cancel()
        timerJob = null
        releasePlayerOnly()
        stopPlaybackService()
        state.update { current ->
            current.copy(
                archiveEpisodeId = null,
                archiveTitle = null,
                isPlaying = false,
                isBuffering = false,
                status = "",
                nowPlaying = null,
                sleepTimer = SleepTimerState(),
                equalizer = current.equalizer.copy(sessionAttached = false),
            )
        }
    }

    /**
     * Always discards an existing player so the live stream reconnects on a new player.
     */
    private fun startFreshPlayback(context: Context) {
        currentArchive = null
        progressJob?.cancel()
        state.update { it.copy(nowPlaying = null) }
        if (exoPlayer != null) releasePlayerOnly()
        val player = initialize(context)
        startPlayback(player)
    }

    /**
     * Starts the service and prepares the player, then either plays at 0 volume and ramps up in 25
     * steps, or plays straight away at the saved volume.
     */
    private fun startPlayback(player: ExoPlayer) {
        val target = savedVolume
        fadeInJob?.cancel()
        startPlaybackService()
        player.prepare()
        if (smoothStartEnabled) {
            player.volume = 0f
            player.play()
            fadeInJob = scope.launch {
                // 3_000 / 120 = 25 steps, so the first step sets 1/25 of the saved volume, 4% for
                // a saved 1.0.
                val steps = (SMOOTH_START_DURATION_MS / SMOOTH_START_STEP_MS).toInt().coerceAtLeast(1)
                // The saved level is read at each step, so a volume set during the fade is the
                // level it ends on.
                repeat(steps) { step ->
                    player.volume = (savedVolume * (step + 1) / steps).coerceIn(0f, savedVolume)
                    delay(SMOOTH_START_STEP_MS)
                }
                player.volume = savedVolume
                updatePlaybackState()
            }
        } else {
            player.volume = target
            player.play()
        }
    }

    /**
     * Leaves currentArchive, progressJob and timerJob untouched; callers that need those cleared
     * do it themselves.
     */
    private fun releasePlayerOnly() {
        // The sleep timer outlives a rebuilt player: its fade-out takes the player that is current
        // when the countdown ends.
        fadeInJob?.cancel()
        fadeInJob = null
        metadataJob?.cancel()
        metadataJob = null
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
        mediaSession?.release()
        mediaSession = null
        equalizer?.release()
        equalizer = null
        stopPlaybackService()
    }

    /**
     * Releases any previous session first; precondition is that exoPlayer is set.
     */
    private fun recreateMediaSession(): MediaSession {
        mediaSession?.release()
        val player = checkNotNull(exoPlayer) { "Player must be initialized before creating MediaSession" }
        val session = MediaSession.Builder(appContext!!, player).build()
        mediaSession = session
        return session
    }

    private fun startPlaybackService() {
        // Does nothing before initialize has stored a context.
        val context = appContext ?: return
        context.startService(Intent(context, PlaybackService::class.java))
    }

    private fun stopPlaybackService() {
        val context = appContext ?: return
        context.stopService(Intent(context, PlaybackService::class.java))
    }

    /**
     * Copies every saved setting into the UI state; sessionAttached mirrors whether an equalizer
     * effect currently exists.
     */
    private fun syncPersistentState() {
        val bands = loadSavedBands()
        state.update { current ->
            current.copy(
                equalizer = current.equalizer.copy(enabled = equalizerAutoEnabled, bands = bands, sessionAttached = equalizer != null),
                selectedBufferSeconds = selectedBufferSeconds,
                keepPlayingOnClose = shouldKeepPlayingOnClose(),
                smoothStartEnabled = smoothStartEnabled,
                autoStartEnabled = autoStartEnabled,
                volume = savedVolume,
            )
        }
    }

    /**
     * Default bands with saved levels laid over them; a band without a saved key keeps its default
     * level.
     */
    private fun loadSavedBands(): List<EqualizerBandState> {
        val bands = defaultEqualizerBands()
        if (appContext == null) return bands
        return bands.map { band ->
            band.copy(level = preferences.getInt(KEY_EQUALIZER_BAND_PREFIX + band.bandIndex, band.level.toInt()).toShort())
        }
    }

    /**
     * 0 gives minimal buffers of 1 s min, 2 s max, 0.5 s to start and 1 s after a rebuffer. For 30
     * it gives 30_000 min and max, 30_000 to start and min(30_000, 15_000) = 15_000 after a
     * rebuffer.
     */
    private fun buildLoadControl(bufferSeconds: Int): DefaultLoadControl {
        val normalized = bufferSeconds.coerceAtLeast(0)
        return if (normalized == 0) {
            DefaultLoadControl.Builder().setBufferDurationsMs(1_000, 2_000, 500, 1_000).build()
        } else {
            val minBufferMs = normalized * 1_000
            val maxBufferMs = minBufferMs
            val afterRebufferMs = minOf(maxBufferMs, 15_000)
            DefaultLoadControl.Builder().setBufferDurationsMs(minBufferMs, maxBufferMs, minBufferMs, afterRebufferMs).build()
        }
    }

    /**
     * Takes the player current when the countdown ends, lowers it from the saved volume to 1/48
     * over 48 steps, pauses, then restores the saved volume so the next play is audible.
     */
    private suspend fun fadeOutAndPause() {
        val player = exoPlayer ?: return
        val start = savedVolume
        val steps = (FADE_OUT_DURATION_MS / FADE_STEP_MS).toInt().coerceAtLeast(1)
        repeat(steps) { step ->
            player.volume = start * (steps - step) / steps
            delay(FADE_STEP_MS)
        }
        player.pause()
        player.volume = start
        state.update { current -> current.copy(sleepTimer = SleepTimerState()) }
        updatePlaybackState()
    }

    /**
     * Replaces any previous effect with one on the new session at priority 0, applying saved
     * levels clamped to the device range and the saved on/off; if creation fails the field becomes
     * null.
     */
    private fun attachEqualizer(audioSessionId: Int) {
        val savedBands = loadSavedBands()
        val savedEnabled = equalizerAutoEnabled
        equalizer?.release()
        equalizer = runCatching {
            Equalizer(0, audioSessionId).apply {
                val minLevel = bandLevelRange[0]
                val maxLevel = bandLevelRange[1]
                // Only as many bands as both the device and the saved list have are set.
                for (index in 0 until minOf(numberOfBands.toInt(), savedBands.size)) {
                    setBandLevel(index.toShort(), savedBands[index].level.coerceIn(minLevel, maxLevel))
                }
                enabled = savedEnabled
            }
        }.getOrNull()
        updateEqualizerState()
    }

    /**
     * With no effect, shows the saved values as detached; with one, reads each level back, falling
     * back to the saved level when the read fails, and gives all bands the device's single level
     * range.
     */
    private fun updateEqualizerState() {
        val eq = equalizer
        val savedBands = loadSavedBands()
        val savedEnabled = equalizerAutoEnabled
        if (eq == null) {
            state.update { current ->
                current.copy(
                    equalizer = current.equalizer.copy(
                        supported = true,
                        enabled = savedEnabled,
                        bands = savedBands,
                        sessionAttached = false,
                    ),
                )
            }
            return
        }
        val minLevel = eq.bandLevelRange[0]
        val maxLevel = eq.bandLevelRange[1]
        val bands = savedBands.mapIndexed { index, band ->
            val bandLevel = runCatching { eq.getBandLevel(index.toShort()) }.getOrElse { band.level }
            band.copy(level = bandLevel, minLevel = minLevel, maxLevel = maxLevel)
        }
        state.update { current ->
            current.copy(
                equalizer = EqualizerUiState(
                    supported = true,
                    enabled = eq.enabled,
                    bands = bands,
                    sessionAttached = true,
                ),
            )
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updatePlaybackState()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            updatePlaybackState()
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            updatePlaybackState()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            updatePlaybackState()
        }

        // Seeks and part changes force a metrics sample so listening time is attributed before the
        // position jumps.
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            flushArchiveMetrics()
        }

        override fun onPlayerError(error: PlaybackException) {
            // Shows the error code name; the next updatePlaybackState replaces it with its own
            // short error status.
            state.update {
                it.copy(status = "Ошибка воспроизведения: ${error.errorCodeName}")
            }
        }

        override fun onAudioSessionIdChanged(audioSessionId: Int) {
            // Non-positive IDs are skipped, so no effect is created without a real session.
            if (audioSessionId > 0) attachEqualizer(audioSessionId)
        }
    }

    /**
     * Rebuilds the whole UI state from the player and saved settings; each call also takes an
     * unforced metrics sample.
     */
    private fun updatePlaybackState() {
        flushArchiveMetrics(force = false)
        val player = exoPlayer
        val buffering = player?.playbackState == Player.STATE_BUFFERING
        // First match wins: a player error beats buffering, and buffering reads as buffering when
        // a buffer is set and as connecting when it is 0.
        val status = when {
            player == null -> ""
            player.playerError != null -> "Ошибка потока"
            buffering && selectedBufferSeconds > 0 -> "Буферизация"
            buffering -> "Подключаемся"
            else -> ""
        }
        val currentBufferSeconds = selectedBufferSeconds
        val keepPlaying = shouldKeepPlayingOnClose()
        val smoothStart = smoothStartEnabled
        val autoStart = autoStartEnabled
        val playerVolume = player?.volume ?: savedVolume
        val mediaTitle = player?.mediaMetadata?.title?.toString()?.trim().orEmpty()
        val mediaArtist = player?.mediaMetadata?.artist?.toString()?.trim().orEmpty()
        // The live stream's placeholder title and artist don't count as track info
        val liveMetadataTitle = when {
            mediaTitle.isNotEmpty() && mediaTitle != "Bard-Radio" -> mediaTitle
            mediaArtist.isNotEmpty() && mediaArtist != "Интернет-радиостанция" -> mediaArtist
            else -> null
        }
        state.update { current ->
            current.copy(
                archiveEpisodeId = currentArchive?.episode?.id,
                archiveTitle = currentArchive?.episode?.title,
                partIndex = player?.currentMediaItemIndex?.coerceAtLeast(0) ?: 0,
                partCount = if (currentArchive != null) player?.mediaItemCount ?: 0 else 0,
                positionMs = player?.currentPosition?.coerceAtLeast(0L) ?: 0L,
                durationMs = player?.duration?.takeIf { it > 0 } ?: 0L,
                isPlaying = player?.isPlaying == true,
                isBuffering = buffering,
                status = status,
                nowPlaying = if (currentArchive != null) currentArchive?.episode?.title else liveMetadataTitle ?: current.nowPlaying,
                selectedBufferSeconds = currentBufferSeconds,
                keepPlayingOnClose = keepPlaying,
                smoothStartEnabled = smoothStart,
                autoStartEnabled = autoStart,
                volume = playerVolume,
            )
        }
        // The poller runs only while live audio is actually playing.
        syncMetadataPolling(player?.isPlaying == true && currentArchive == null)
    }

    /**
     * Maps the current media item back to an archive part by rebuilding its media ID; with no
     * archive or no match the target is null.
     */
    fun flushArchiveMetrics(force: Boolean = true) {
        val archive = currentArchive
        val player = exoPlayer
        val part = if (archive == null) {
            null
        } else {
            archive.audio.firstOrNull { "archive:${archive.episode.id}:${it.id}" == player?.currentMediaItem?.mediaId }
        }
        val target = if (archive != null && part != null) {
            ListeningTarget(archive.episode.id, archive.versionId, part.id)
        } else null
        ArchiveMetrics.sample(target, player?.isPlaying == true, force)
    }

    /**
     * Stops the poller when it should not run; otherwise leaves a running poller alone or starts
     * one that fetches at once, then every 15 s.
     */
    private fun syncMetadataPolling(shouldRun: Boolean) {
        if (!shouldRun) {
            metadataJob?.cancel()
            metadataJob = null
            return
        }
        if (metadataJob?.isActive == true) return
        metadataJob = scope.launch(Dispatchers.IO) {
            while (this.isActive) {
                val title = fetchStreamTitleFromIcy()
                // Re-checks archive mode after the network call, since playArchive may have
                // started while it was fetching.
                if (title != null && this.isActive && currentArchive == null) {
                    state.update { it.copy(nowPlaying = title) }
                }
                delay(15_000)
            }
        }
    }

    /**
     * Opens a separate HTTP connection that asks the server to interleave metadata, then reads one
     * metadata block. Any exception or a missing icy-metaint header gives null, and the connection
     * is always disconnected.
     */
    private fun fetchStreamTitleFromIcy(): String? {
        val url = URL(LIVE_URL)
        val connection = url.openConnection() as? HttpURLConnection ?: return null
        return try {
            connection.apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                instanceFollowRedirects = true
                setRequestProperty("Icy-MetaData", "1")
                setRequestProperty("Connection", "close")
                setRequestProperty("Accept", "*/*")
                connect()
            }
            // Without this header the server is not sending metadata, so there is nothing to read.
            val metaInt = connection.getHeaderField("icy-metaint")?.toIntOrNull() ?: return null
            connection.inputStream.use { input ->
                readIcyTitle(input, metaInt)
            }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    // Skips the audio up to the first ICY metadata block and reads the StreamTitle from it;
    // the block length byte counts in units of 16 bytes.
    private fun readIcyTitle(input: InputStream, metaInt: Int): String? {
        // At most metaInt + 1 + 255 × 16 bytes are read per poll.
        if (!discardBytes(input, metaInt)) return null
        // End of stream gives -1 × 16 = -16, and a 0 byte means no metadata in this interval; both
        // return null. A length byte of 3 means 48 bytes.
        val metadataLength = input.read() * 16
        if (metadataLength <= 0) return null
        val metadataBytes = ByteArray(metadataLength)
        val bytesRead = readFully(input, metadataBytes, metadataLength)
        // A short block is still decoded from whatever arrived.
        if (bytesRead <= 0) return null
        val rawMetadata = decodeMetadata(metadataBytes, bytesRead)
        return extractStreamTitle(rawMetadata)?.takeIf { it.isNotBlank() }
            ?.trim()
            ?.takeUnless { it == "Bard-Radio" }
    }

    /**
     * Returns false if the stream ends before count bytes were skipped.
     */
    private fun discardBytes(input: InputStream, count: Int): Boolean {
        if (count <= 0) return true
        var remaining = count
        val buffer = ByteArray(4096)
        while (remaining > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size, remaining))
            if (read <= 0) return false
            remaining -= read
        }
        return true
    }

    /**
     * Returns how many bytes arrived, which is less than targetSize if the stream ended early.
     */
    private fun readFully(input: InputStream, buffer: ByteArray, targetSize: Int): Int {
        var totalRead = 0
        while (totalRead < targetSize) {
            val read = input.read(buffer, totalRead, targetSize - totalRead)
            if (read <= 0) break
            totalRead += read
        }
        return totalRead
    }

    // Falls back to Latin-1 when the metadata isn't valid UTF-8
    private fun decodeMetadata(buffer: ByteArray, length: Int): String {
        val utf8 = runCatching {
            Charsets.UTF_8.decode(ByteBuffer.wrap(buffer, 0, length)).toString()
        }.getOrDefault("")
        // Charset.decode swaps malformed bytes for U+FFFD rather than throwing, so that character
        // marks failed UTF-8; trailing NULs are the block's padding to a multiple of 16.
        if (utf8.isNotBlank() && !utf8.contains('\uFFFD')) return utf8.trim('\u0000')
        return Charsets.ISO_8859_1.decode(ByteBuffer.wrap(buffer, 0, length)).toString().trim('\u0000')
    }

    private fun extractStreamTitle(rawMetadata: String): String? {
        // The non-greedy group stops at the first "';", so "StreamTitle='A - B';StreamUrl='';"
        // yields "A - B".
        val match = Regex("StreamTitle='(.*?)';").find(rawMetadata) ?: return null
        return match.groupValues.getOrNull(1)
    }
}
