package ru.syvirel.app

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack reports every byte it was given as played at once, so a stream would
 * play through in no time. This one plays at the track's own rate on Robolectric's clock, as the
 * device would (robolectric.properties applies it to every test).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var since: Long? = null

    @Implementation
    override fun play() {
        super.play()
        if (since == null) since = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        playedMs += since?.let { SystemClock.uptimeMillis() - it } ?: 0L
        since = null
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0L
        if (since != null) since = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val playedFrames = (playedMs + (since?.let { SystemClock.uptimeMillis() - it } ?: 0L)) * track.sampleRate / 1000
        return minOf(super.getPlaybackHeadPosition().toLong(), playedFrames).toInt()
    }
}
