/*
 * Three Robolectric shadows replaced: the audio track's play position advances with the clock, the
 * equalizer answers a request for its level range, and each new download request starts as
 * pending. PacedAudioTrack keeps the milliseconds of finished playing stretches plus the start of
 * the current one, and turns their sum into frames at the track's sample rate.
 */
package ru.syvirel.app

import android.app.DownloadManager
import android.media.AudioTrack
import android.media.audiofx.Equalizer
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEqualizer

// The device parts that Robolectric's shadows leave out; robolectric.properties applies them to
// every test.

/**
 * Robolectric's AudioTrack reports every byte it was given as played at once, so a stream would
 * play through in no time. This one plays at the track's own rate on Robolectric's clock, as the
 * device would.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * The shadowed AudioTrack itself, needed for its sample rate.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Milliseconds played in stretches that have ended; since holds the uptime at which the
     * current stretch began, or null while paused.
     */
    private var playedMs = 0L
    private var since: Long? = null

    @Implementation
    override fun play() {
        super.play()
        // A second play while playing keeps the first start time, so no time is lost.
        if (since == null) since = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        // Ends the current stretch and adds its length; a pause while already paused adds nothing.
        playedMs += since?.let { SystemClock.uptimeMillis() - it } ?: 0L
        since = null
    }

    @Implementation
    override fun flush() {
        super.flush()
        // A flush starts the position again from zero, and if playing, the current stretch
        // restarts now so earlier time is not counted.
        playedMs = 0L
        if (since != null) since = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        // At 44100 Hz and 1500 ms played, this gives 1500 * 44100 / 1000 = 66150 frames.
        val playedFrames = (playedMs + (since?.let { SystemClock.uptimeMillis() - it } ?: 0L)) * track.sampleRate / 1000
        // Capped at the base shadow's position, which counts every frame written, so the head
        // never passes the written data.
        return minOf(super.getPlaybackHeadPosition().toLong(), playedFrames).toInt()
    }
}

/** Robolectric's Equalizer has no band level range; a device's spans -15 dB to +15 dB. */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        // The key as the equalizer passes it: PARAM_LEVEL_RANGE as a 4-byte int in native order.
        // ByteBuffer equality compares the remaining bytes, which is why both buffers are flipped.
        val levelRange = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(Equalizer.PARAM_LEVEL_RANGE).flip()
        if (parameter != levelRange) return super.getDefaultParameter(parameter)
        // Two shorts in millibels, -1500 and 1500, are the low and high ends of the range.
        return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(-1500).putShort(1500).flip())
    }
}

/** Robolectric's DownloadManager leaves a new request without a status; a device's queues it. */
@Implements(DownloadManager.Request::class)
class QueuedRequest : ShadowDownloadManager.ShadowRequest() {
    init {
        // Set in the constructor, so every request starts pending until a test changes its status.
        status = DownloadManager.STATUS_PENDING
    }
}
