/*
 * Merges playback updates from RadioPlaybackManager with schedule and blog data from the two
 * repositories into a single AppUiState flow for the UI. Init shows cached blog posts first, reads
 * the battery optimization status and fires immediate schedule and blog fetches. It then starts
 * three endless loops in viewModelScope: live data every 90 seconds, the full schedule every 15
 * minutes and the blog every hour. Every write goes through updateState's compare-and-set loop, so
 * the concurrent coroutines never drop each other's fields. Player commands pass straight to
 * RadioPlaybackManager, and their effect returns through the state collector.
 */
package ru.syvirel.app.ui

import android.app.Application
import android.os.PowerManager
import android.text.format.DateFormat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.syvirel.app.data.BlogRepository
import ru.syvirel.app.data.RadioScheduleRepository
import ru.syvirel.app.data.TrackInfo
import ru.syvirel.app.playback.RadioPlaybackManager

class RadioViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RadioScheduleRepository()
    private val blogRepository = BlogRepository(application)

    private val _state = MutableStateFlow(AppUiState())

    fun uiState(): StateFlow<AppUiState> = _state.asStateFlow()

    init {
        observePlaybackState()
        // Cached posts fill the list at once, so it is not empty while refreshBlog's network fetch
        // is still running.
        updateState { it.copy(blogPosts = blogRepository.loadCachedPosts()) }
        refreshBatteryOptimizationState()
        refreshSchedule(includeSchedule = true)
        refreshBlog()
        startAutoRefresh()
        startScheduleRefresh()
        startBlogRefresh()
    }

    fun handleAppLaunch() {
        RadioPlaybackManager.handleAppLaunch(getApplication<Application>())
    }

    fun refreshBatteryOptimizationState() {
        val context = getApplication<Application>()
        val powerManager = context.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as not ignored, so the UI falls back to the restricted
        // case.
        val ignored = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
        updateState { it.copy(batteryOptimizationIgnored = ignored) }
    }

    fun togglePlayback() {
        RadioPlaybackManager.togglePlayback(getApplication<Application>())
    }

    fun refreshSchedule(includeSchedule: Boolean = true) {
        viewModelScope.launch(Dispatchers.IO) {
            updateState { it.copy(isLoadingSchedule = true, scheduleError = null) }
            // A failed load is caught here and turned into scheduleError below, so the launched
            // coroutine never throws.
            val refreshResult = runCatching { repository.loadProgramData(includeSchedule = includeSchedule) }
            refreshResult.getOrNull()?.let { data ->
                val updatedLabel = "Обновлено в ${DateFormat.format("HH:mm", Date())}"

                updateState {
                    // While playing, the stream's own title from observePlaybackState wins over
                    // the schedule's guess; when stopped, the schedule's track is used, and the
                    // old one is kept if the schedule has none.
                    val liveTrack = if (it.isPlaying) {
                        it.currentTrack
                    } else {
                        data.currentTrack ?: it.currentTrack
                    }
                    // With includeSchedule false, as in the 90-second loop, the previously loaded
                    // upcomingPrograms are kept instead of being cleared.
                    it.copy(
                        isLoadingSchedule = false,
                        currentTrack = liveTrack,
                        nextTracks = data.nextTracks,
                        history = data.history,
                        upcomingPrograms = if (includeSchedule) data.upcomingPrograms else it.upcomingPrograms,
                        lastUpdatedLabel = updatedLabel,
                        scheduleError = null
                    )
                }
            }
            refreshResult.exceptionOrNull()?.let { throwable ->
                updateState {
                    it.copy(
                        isLoadingSchedule = false,
                        scheduleError = throwable.localizedMessage ?: "Не удалось получить данные эфира"
                    )
                }
            }
        }
    }

    fun startSleepTimer(hours: Int, minutes: Int) {
        // Long arithmetic avoids Int overflow; for example, 1 hour 30 minutes gives 90 minutes,
        // which is 5,400,000 ms.
        val durationMillis = (hours * 60L + minutes) * 60L * 1_000L
        RadioPlaybackManager.startSleepTimer(durationMillis)
    }

    fun cancelSleepTimer() = RadioPlaybackManager.cancelSleepTimer()

    fun setEqualizerEnabled(enabled: Boolean) = RadioPlaybackManager.setEqualizerEnabled(enabled)

    fun setBandLevel(bandIndex: Short, level: Short) {
        RadioPlaybackManager.setBandLevel(bandIndex, level)
    }

    fun setBufferSeconds(seconds: Int) = RadioPlaybackManager.setBufferSeconds(seconds)

    fun setVolume(volume: Float) = RadioPlaybackManager.setVolume(volume)

    fun setKeepPlayingOnClose(enabled: Boolean) = RadioPlaybackManager.setKeepPlayingOnClose(enabled)

    fun setSmoothStartEnabled(enabled: Boolean) = RadioPlaybackManager.setSmoothStartEnabled(enabled)

    fun setAutoStartEnabled(enabled: Boolean) = RadioPlaybackManager.setAutoStartEnabled(enabled)

    fun stopPlaybackForExit() = RadioPlaybackManager.stopAndRelease()

    fun stopPlayback() = RadioPlaybackManager.stopPlaybackSession()

    /**
     * Stand-in: the project has no sign-in service (none is rebuilt here), so this does nothing.
     */
    fun signIn() = Unit

    fun refreshBlog() {
        viewModelScope.launch(Dispatchers.IO) {
            // On failure the coroutine ends quietly and the posts already shown stay in place.
            val posts = runCatching { blogRepository.refreshPosts() }.getOrNull() ?: return@launch
            updateState { it.copy(blogPosts = posts) }
        }
    }

    private fun observePlaybackState() {
        viewModelScope.launch {
            RadioPlaybackManager.state().collect { playbackState ->
                updateState { current ->
                    val currentTrack = if (playbackState.archiveEpisodeId != null) {
                        // During archive playback the stream title is not the live broadcast, so
                        // the shown track is left unchanged.
                        current.currentTrack
                    } else {
                        // Only the title is known from stream metadata; a null title keeps the
                        // previous track.
                        playbackState.nowPlaying?.let { TrackInfo(title = it) } ?: current.currentTrack
                    }
                    current.copy(
                        isPlaying = playbackState.isPlaying,
                        isBuffering = playbackState.isBuffering,
                        playbackStatus = playbackState.status,
                        currentTrack = currentTrack,
                        sleepTimer = playbackState.sleepTimer,
                        equalizer = playbackState.equalizer,
                        selectedBufferSeconds = playbackState.selectedBufferSeconds,
                        keepPlayingOnClose = playbackState.keepPlayingOnClose,
                        smoothStartEnabled = playbackState.smoothStartEnabled,
                        autoStartEnabled = playbackState.autoStartEnabled,
                        volume = playbackState.volume
                    )
                }
            }
        }
    }

    private fun startAutoRefresh() {
        viewModelScope.launch {
            while (true) {
                // The delay comes before the fetch, so the first cycle does not repeat the fetch
                // already made in init.
                delay(90_000L)
                refreshSchedule(includeSchedule = false)
            }
        }
    }

    private fun startScheduleRefresh() {
        viewModelScope.launch {
            while (true) {
                delay(SCHEDULE_REFRESH_INTERVAL_MILLIS)
                refreshSchedule(includeSchedule = true)
            }
        }
    }

    private fun startBlogRefresh() {
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                delay(3_600_000L)
                // A failed fetch skips this cycle's update, and the loop goes on waiting for the
                // next hour.
                val posts = runCatching { blogRepository.refreshPosts() }.getOrNull() ?: continue
                updateState { it.copy(blogPosts = posts) }
            }
        }
    }

    private inline fun updateState(transform: (AppUiState) -> AppUiState) {
        while (true) {
            val current = _state.value
            // If another coroutine changed the state in between, the set fails and transform runs
            // again on the new value, so transform must not have side effects.
            if (_state.compareAndSet(current, transform(current))) return
        }
    }

    private companion object {
        /**
         * 15 × 60 × 1000 = 900,000 ms between full schedule reloads.
         */
        const val SCHEDULE_REFRESH_INTERVAL_MILLIS = 15L * 60L * 1_000L
    }
}
