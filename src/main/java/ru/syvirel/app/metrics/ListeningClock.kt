/*
 * Adds up listening time per audio into sessions keyed by episode and version, driven by repeated
 * sample calls. Each call first credits the time since the previous call to the previous target if
 * it was playing. It then opens a fresh session for the new target when none exists or the old one
 * has expired. Sessions live in the shared map, and snapshots turns one session into upload
 * records, one for each audio with time.
 */
package ru.syvirel.app.metrics

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class ListeningClock(
    private val sessions: MutableMap<String, JSONObject> = mutableMapOf(),
) {
    private var playing = false
    private var target: ListeningTarget? = null
    private var tick: Long? = null

    fun sample(
        next: ListeningTarget?,
        active: Boolean,
        elapsed: Long,
        wall: Long,
    ): List<JSONObject> {
        val changed = mutableListOf<JSONObject>()
        target?.let { old ->
            val session = sessions[old.key]
            val last = tick
            if (playing && session != null && last != null) {
                // Clamped at zero so a clock running backwards never takes time away.
                val delta = (elapsed - last).coerceAtLeast(0)
                val remaining = (MAX_SESSION - (wall - session.getLong("created"))).coerceAtLeast(0)
                val amounts = session.getJSONObject("amounts")
                // Credit is capped by the time left before the session is 24 hours old and by the
                // room left under 24 hours of total listening. For example, with 23h59m already
                // counted, a 5-minute gap adds only 1 minute.
                val bounded = minOf(
                    delta,
                    remaining,
                    (MAX_SESSION - amounts.keys().asSequence().sumOf { amounts.getLong(it) }).coerceAtLeast(0),
                )
                val audio = old.audio.toString()
                amounts.put(audio, amounts.optLong(audio) + bounded)
                session.put("last_active", wall)
                changed += session
            }
        }
        if (next != null && active) {
            val current = sessions[next.key]
            // A session also counts as expired when the wall clock is earlier than its creation,
            // or after 30 minutes without credit.
            val expired = current == null ||
                wall - current.getLong("created") >= MAX_SESSION ||
                wall - current.getLong("last_active") >= IDLE_TIMEOUT ||
                wall < current.getLong("created")
            if (expired) {
                val created = JSONObject()
                    .put("key", next.key)
                    .put("session_id", UUID.randomUUID().toString())
                    .put("episode_id", next.episode)
                    .put("version_id", next.version)
                    .put("started_at", Instant.ofEpochMilli(wall).toString())
                    .put("created", wall)
                    .put("last_active", wall)
                    .put("amounts", JSONObject())
                sessions[next.key] = created
                changed += created
            }
        }
        target = next
        // The next call credits time only if this sample was active and had a target.
        playing = active && next != null
        tick = elapsed
        return changed.distinctBy { it.getString("session_id") }
    }

    companion object {
        const val MAX_SESSION = 24L * 60L * 60L * 1000L
        const val IDLE_TIMEOUT = 30L * 60L * 1000L

        /**
         * Audio ids are stored as string keys and turned back with toInt, and zero amounts are
         * dropped.
         */
        fun snapshots(session: JSONObject): List<JSONObject> {
            val amounts = session.getJSONObject("amounts")
            return amounts.keys().asSequence()
                .filter { amounts.getLong(it) > 0 }
                .map { audio ->
                    JSONObject()
                        .put("session_id", session.getString("session_id"))
                        .put("source", "android")
                        .put("episode_id", session.getInt("episode_id"))
                        .put("version_id", session.opt("version_id"))
                        .put("audio_id", audio.toInt())
                        .put("started_at", session.getString("started_at"))
                        .put("listened_ms", amounts.getLong(audio))
                }.toList()
        }
    }
}
