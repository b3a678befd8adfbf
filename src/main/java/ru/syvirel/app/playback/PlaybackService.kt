package ru.syvirel.app.playback

import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Service that exposes the shared player (managed by [RadioPlaybackManager]) through its
 * [androidx.media3.session.MediaSession].
 */
class PlaybackService : MediaSessionService() {
    /**
     * Every controller gets the same session, which is shared with the rest of the app through
     * RadioPlaybackManager.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession {
        return RadioPlaybackManager.getMediaSession(this)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep playback alive when the task is swiped away; only stop if playback is not
        // requested or has already ended.
        val player = RadioPlaybackManager.getPlayer(this)
        // A paused or finished player has nothing to keep the service running for.
        if (!player.playWhenReady || player.playbackState == Player.STATE_ENDED) {
            stopSelf()
        }
    }
}
