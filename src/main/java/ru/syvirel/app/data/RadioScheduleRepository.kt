/*
 * Fetches now-playing, next-track, history and program-schedule data over HTTP and turns loosely
 * shaped JSON and iCalendar text into TrackInfo and ProgramEntry values. loadProgramData drives
 * the process. Each endpoint is read through fetch, and network and parse failures are caught
 * there, so that section comes back empty or null instead of failing the whole load. Track JSON is
 * walked recursively by collectFromObject and collectFromArray, while toTrackInfo guesses fields
 * from lists of candidate keys. Schedule entries come from the site JSON first, and from the
 * calendar feed only when the site yields nothing; both paths drop past events, deduplicate by
 * start and title, and sort by start time.
 */
package ru.syvirel.app.data

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import ru.syvirel.app.BuildConfig

/**
 * Keeps no state between calls, and every load performs fresh blocking network requests, so it
 * must be called from a background thread on Android.
 */
class RadioScheduleRepository {

    /**
     * Makes its requests in sequence: history, on-air, next tracks, then the schedule when
     * includeSchedule is true. The history response is used twice. Its first item backs up the
     * live track, and the items after it form the history. Example: with 15 history items and no
     * live track, currentTrack is item 1 without its time label, and history is items 2 through
     * 11.
     */
    fun loadProgramData(includeSchedule: Boolean = true): ProgramData {
        // A failed history request yields null, which becomes an empty list on the next line
        // rather than an exception.
        val lastTrackPayload = runCatching { fetch(LAST_TRACK_URL) }.getOrNull()
        val lastTrackItems = lastTrackPayload?.let(::extractTrackItems).orEmpty()
        val liveTrackPayload = runCatching { fetch(ON_AIR_URL) }.getOrNull()
        val liveTrack = liveTrackPayload?.let(::extractCurrentTrack)
        // The history fallback drops the play time of the last track.
        val currentTrack = liveTrack ?: lastTrackItems.firstOrNull()?.copy(timeLabel = null)

        val nextTracks = runCatching {
            val payload = fetch(NEXT_TRACK_URL)
            extractTrackItems(payload).take(MAX_NEXT_TRACKS)
        }.getOrDefault(emptyList())

        // drop(1) skips the newest history entry even when the live endpoint supplied the current
        // track.
        val history = lastTrackItems.drop(1).take(MAX_HISTORY_ITEMS)
        val upcomingPrograms = if (includeSchedule) loadUpcomingPrograms() else emptyList()

        return ProgramData(
            currentTrack = currentTrack,
            nextTracks = nextTracks,
            history = history,
            upcomingPrograms = upcomingPrograms,
        )
    }

    /**
     * Reads only the history endpoint and returns its newest item without a time label; any fetch
     * or parse failure gives null.
     */
    fun loadCurrentTrackFromHistory(): TrackInfo? {
        return runCatching {
            val lastTrackPayload = fetch(LAST_TRACK_URL)
            val lastTrackItems = extractTrackItems(lastTrackPayload)
            lastTrackItems.firstOrNull()?.copy(timeLabel = null)
        }.getOrNull()
    }

    /**
     * The calendar feed is requested only when the site schedule comes back empty. That happens if
     * the request failed, the events key was missing, or every event was all-day or already over.
     * Both branches cap the result at MAX_UPCOMING_PROGRAMS.
     */
    private fun loadUpcomingPrograms(): List<ProgramEntry> {
        val sitePrograms = runCatching {
            val payload = fetch(SITE_SCHEDULE_URL)
            extractSiteScheduleEntries(payload)
        }.getOrDefault(emptyList())
        if (sitePrograms.isNotEmpty()) {
            return sitePrograms
        }

        return runCatching {
            val payload = fetch(CALENDAR_URL)
            extractCalendarEntries(payload).take(MAX_UPCOMING_PROGRAMS)
        }.getOrDefault(emptyList())
    }

    /**
     * Performs a GET with 10-second connect and read timeouts and returns the whole body decoded
     * as UTF-8. For a non-2xx status, the error body is returned as text instead of throwing, so
     * the callers' parsers receive it.
     */
    private fun fetch(urlString: String): String {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            requestMethod = "GET"
            setRequestProperty("Accept", "*/*")
            setRequestProperty("User-Agent", USER_AGENT)
        }

        try {
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            // errorStream can be null when the server sent no body. requireNotNull turns that into
            // an IllegalArgumentException, which the callers' runCatching absorbs.
            requireNotNull(stream) { "Пустой ответ от сервера: ${connection.responseCode}" }
            return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs on success and on failure, after use has already closed the reader.
            connection.disconnect()
        }
    }

    /**
     * Dispatches on the first non-space character; text starting with anything other than a
     * bracket or brace gives an empty list. A parse error is swallowed, but items added before it
     * stay in the list. distinct keeps only the first of items that are equal under TrackInfo's
     * equals, so the first-seen order is preserved.
     */
    private fun extractTrackItems(rawJson: String): List<TrackInfo> {
        val trimmed = rawJson.trim()
        if (trimmed.isEmpty()) return emptyList()
        val items = mutableListOf<TrackInfo>()

        runCatching {
            when (trimmed.first()) {
                '[' -> collectFromArray(JSONArray(trimmed), items)
                '{' -> collectFromObject(JSONObject(trimmed), items)
            }
        }

        return items.distinct()
    }

    /**
     * An array payload is treated as a track list and its first item is taken. An object goes
     * through the key-priority search in findCurrentTrack, and invalid JSON gives null.
     */
    private fun extractCurrentTrack(rawJson: String): TrackInfo? {
        val trimmed = rawJson.trim()
        if (trimmed.isEmpty()) return null

        return runCatching {
            when (trimmed.first()) {
                '[' -> extractTrackItems(trimmed).firstOrNull()
                '{' -> findCurrentTrack(JSONObject(trimmed))
                else -> null
            }
        }.getOrNull()
    }

    /**
     * After unfolding, it collects KEY:VALUE lines between BEGIN:VEVENT and END:VEVENT into a map
     * and converts each finished map. Keys keep their parameters, such as a TZID or VALUE=DATE
     * suffix, for parseCalendarDate to read. Lines outside events are ignored.
     */
    private fun extractCalendarEntries(rawIcs: String): List<ProgramEntry> {
        val lines = unfoldLines(rawIcs)
        val zoneId = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zoneId)
        val entries = mutableListOf<ProgramEntry>()
        val currentEntry = mutableMapOf<String, String>()
        var insideEvent = false

        for (line in lines) {
            when {
                line == "BEGIN:VEVENT" -> {
                    insideEvent = true
                    // Clearing the map at each BEGIN stops fields of the previous event from
                    // leaking into the next one.
                    currentEntry.clear()
                }

                line == "END:VEVENT" -> {
                    insideEvent = false
                    toProgramEntry(currentEntry, zoneId, now)?.let(entries::add)
                }

                insideEvent -> {
                    // Splitting at the first colon keeps later colons in the value, so a summary
                    // containing a time like 10:30 stays whole. A line with no colon, or one that
                    // starts with a colon, is skipped. A repeated key overwrites the earlier
                    // value.
                    val separatorIndex = line.indexOf(':')
                    if (separatorIndex > 0) {
                        val key = line.substring(0, separatorIndex)
                        val value = line.substring(separatorIndex + 1)
                        currentEntry[key] = value
                    }
                }
            }
        }

        // Repeated events with the same start instant and title collapse to one before sorting. No
        // cap is applied here; loadUpcomingPrograms takes the first entries.
        return entries
            .distinctBy { "${it.startEpochMillis}|${it.title}" }
            .sortedBy { it.startEpochMillis }
    }

    /**
     * Reads the events array of the site JSON. A missing array returns an empty list, while
     * malformed JSON throws and is caught in loadUpcomingPrograms. Non-object elements are
     * skipped.
     */
    private fun extractSiteScheduleEntries(rawJson: String): List<ProgramEntry> {
        val zoneId = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zoneId)
        val events = JSONObject(rawJson).optJSONArray("events") ?: return emptyList()
        val entries = mutableListOf<ProgramEntry>()

        for (index in 0 until events.length()) {
            val event = events.optJSONObject(index) ?: continue
            siteEventToProgramEntry(event, zoneId, now)?.let(entries::add)
        }

        return entries
            .distinctBy { "${it.startEpochMillis}|${it.title}" }
            .sortedBy { it.startEpochMillis }
            .take(MAX_UPCOMING_PROGRAMS)
    }

    /**
     * Drops all-day events and events already over; an event with no parsable end is judged by its
     * start. A missing title becomes an empty string rather than rejecting the event.
     */
    private fun siteEventToProgramEntry(
        event: JSONObject,
        zoneId: ZoneId,
        now: ZonedDateTime,
    ): ProgramEntry? {
        if (event.optBoolean("all_day")) return null

        val title = event.optString("title").trim()
        val startAt = parseSiteDateTime(event.optString("start"), zoneId) ?: return null
        val endAt = parseSiteDateTime(event.optString("end"), zoneId)
        // Example: at 14:00, a show from 13:00 to 15:00 ends after now, so a show in progress is
        // kept.
        if ((endAt ?: startAt).isBefore(now)) return null

        return ProgramEntry(
            title = title,
            dateLabel = buildDateLabel(startAt.toLocalDate(), zoneId),
            timeLabel = startAt.format(TIME_FORMAT),
            endTimeLabel = endAt?.format(TIME_FORMAT),
            startEpochMillis = startAt.toInstant().toEpochMilli(),
            endEpochMillis = endAt?.toInstant()?.toEpochMilli(),
        )
    }

    /**
     * Accepts only text that Instant.parse reads as an ISO instant, such as a UTC timestamp ending
     * in Z. An empty string or a local time without a zone gives null.
     */
    private fun parseSiteDateTime(value: String, zoneId: ZoneId): ZonedDateTime? {
        return runCatching {
            Instant.parse(value).atZone(zoneId)
        }.getOrNull()
    }

    /**
     * Turns CRLF into LF, then appends each continuation line, minus its one leading whitespace
     * character, to the previous logical line. A continuation line at the very start has nothing
     * to join, so it is kept as its own line.
     */
    private fun unfoldLines(rawIcs: String): List<String> {
        val normalized = rawIcs.replace("\r\n", "\n")
        val result = mutableListOf<String>()

        // Folded iCalendar lines continue with a leading space or tab.
        normalized.split('\n').forEach { line ->
            if ((line.startsWith(" ") || line.startsWith("\t")) && result.isNotEmpty()) {
                // Example: SUMMARY:Morning followed by the line " Show" becomes
                // SUMMARY:MorningShow, because folding inserts a break plus one space that
                // unfolding removes.
                result[result.lastIndex] = result.last() + line.drop(1)
            } else {
                result += line
            }
        }

        return result
    }

    /**
     * Requires a non-blank SUMMARY and a parsable start. The first key beginning with DTSTART is
     * used, whatever its parameters. A missing or unparsable DTEND leaves the end null, and the
     * start then decides whether the event is still upcoming.
     */
    private fun toProgramEntry(
        entry: Map<String, String>,
        zoneId: ZoneId,
        now: ZonedDateTime,
    ): ProgramEntry? {
        val title = entry["SUMMARY"]?.trim().orEmpty()
        if (title.isEmpty()) return null

        val startKey = entry.keys.firstOrNull { it.startsWith("DTSTART") } ?: return null
        val startAt = parseCalendarDate(entry[startKey].orEmpty(), startKey, zoneId) ?: return null
        val endKey = entry.keys.firstOrNull { it.startsWith("DTEND") }
        val endAt = endKey?.let { parseCalendarDate(entry[it].orEmpty(), it, zoneId) }
        // An event ending exactly at now is kept, because isBefore is strict.
        val isUpcoming = (endAt ?: startAt).isBefore(now).not()
        if (!isUpcoming) return null

        return ProgramEntry(
            title = title,
            dateLabel = buildDateLabel(startAt.toLocalDate(), zoneId),
            timeLabel = startAt.format(TIME_FORMAT),
            endTimeLabel = endAt?.format(TIME_FORMAT),
            startEpochMillis = startAt.toInstant().toEpochMilli(),
            endEpochMillis = endAt?.toInstant()?.toEpochMilli(),
        )
    }

    /**
     * Picks the format from the key and value in this order: date-only when VALUE=DATE is among
     * the key's parameters, UTC when the value ends in Z, a named zone from TZID, and otherwise a
     * local time in the device zone. Every result is expressed in zoneId, and any parse or zone
     * error yields null.
     */
    private fun parseCalendarDate(value: String, key: String, zoneId: ZoneId): ZonedDateTime? {
        return try {
            when {
                key.split(';').contains("VALUE=DATE") -> {
                    // A date-only event starts at local midnight of that day.
                    LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE)
                        .atStartOfDay(zoneId)
                }

                value.endsWith("Z") -> {
                    Instant.from(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX").parse(value))
                        .atZone(zoneId)
                }

                key.contains("TZID=") -> {
                    // The zone name runs from TZID= to the next semicolon or to the end of the
                    // key. An unknown name makes ZoneId.of throw, which gives null.
                    val zone = key.substringAfter("TZID=").substringBefore(';')
                    LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                        .atZone(ZoneId.of(zone))
                        .withZoneSameInstant(zoneId)
                }

                else -> {
                    LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                        .atZone(zoneId)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Today and tomorrow get fixed words. Other dates become the day number, the short month and
     * the capitalized short weekday, joined by a middle dot.
     */
    private fun buildDateLabel(date: LocalDate, zoneId: ZoneId): String {
        val today = LocalDate.now(zoneId)
        if (date == today) return "Сегодня"
        if (date == today.plusDays(1)) return "Завтра"

        val weekday = date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.forLanguageTag("ru"))
            .replaceFirstChar { char -> char.uppercase() }
        val day = date.dayOfMonth
        val month = monthName(date.monthValue)
        return "$day $month · $weekday"
    }

    /**
     * LocalDate.monthValue is always 1 to 12, so the else branch is reached only for 12.
     */
    private fun monthName(month: Int): String {
        return when (month) {
            1 -> "янв"
            2 -> "фев"
            3 -> "мар"
            4 -> "апр"
            5 -> "мая"
            6 -> "июн"
            7 -> "июл"
            8 -> "авг"
            9 -> "сен"
            10 -> "окт"
            11 -> "ноя"
            else -> "дек"
        }
    }

    /**
     * Visits nested arrays and objects recursively; scalar elements such as strings or numbers are
     * ignored.
     */
    private fun collectFromArray(array: JSONArray, output: MutableList<TrackInfo>) {
        for (index in 0 until array.length()) {
            val item = array.opt(index)
            when (item) {
                is JSONObject -> collectFromObject(item, output)
                is JSONArray -> collectFromArray(item, output)
            }
        }
    }

    /**
     * Depth-first: the object itself is tried as a track before its children, so a parent is
     * listed ahead of the tracks nested in it.
     */
    private fun collectFromObject(json: JSONObject, output: MutableList<TrackInfo>) {
        toTrackInfo(json)?.let(output::add)
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            when (val value = json.opt(key)) {
                is JSONObject -> collectFromObject(value, output)
                is JSONArray -> collectFromArray(value, output)
            }
        }
    }

    /**
     * Searches the known on-air keys in the listed order, then the object itself, then every
     * child. An object value is tried directly and then searched recursively. For an array, the
     * first track found anywhere inside wins, and a bare string becomes a title. Example:
     * {"current":"Song A"} returns a track titled Song A.
     */
    private fun findCurrentTrack(json: JSONObject): TrackInfo? {
        val onAirKeys = listOf(
            "songsOnAir",
            "songs_on_air",
            "tracksOnAir",
            "tracks_on_air",
            "onAir",
            "on_air",
            "air",
            "current",
            "current_song",
            "song",
        )

        for (key in onAirKeys) {
            when (val value = json.opt(key)) {
                is JSONObject -> {
                    toTrackInfo(value)?.let { return it }
                    findCurrentTrack(value)?.let { return it }
                }

                is JSONArray -> {
                    val collected = mutableListOf<TrackInfo>()
                    collectFromArray(value, collected)
                    collected.firstOrNull()?.let { return it }
                }

                is String -> {
                    // Wrapping the string lets toTrackInfo apply its blank and "null" checks, so
                    // such a value falls through to the next key.
                    toTrackInfo(JSONObject().put("title", value))?.let { return it }
                }
            }
        }

        // Checking the object's own fields before any child returns a flat track object unchanged.
        toTrackInfo(json)?.let { return it }

        val keys = json.keys()
        while (keys.hasNext()) {
            when (val value = json.opt(keys.next())) {
                is JSONObject -> findCurrentTrack(value)?.let { return it }
                is JSONArray -> {
                    val collected = mutableListOf<TrackInfo>()
                    collectFromArray(value, collected)
                    collected.firstOrNull()?.let { return it }
                }
            }
        }

        return null
    }

    /**
     * Builds the title from the first non-blank artist and title keys. Both present give "artist -
     * title", either one alone is used as is, and with neither it falls back to program-like keys.
     * Without any of these the object is not a track. Example:
     * {"singer":"A","name":"B","show":"C"} yields title "A - B" and subtitle "C".
     */
    private fun toTrackInfo(json: JSONObject): TrackInfo? {
        val artist = json.firstNonBlank("artist", "singer", "performer")
        val title = json.firstNonBlank(
            "title",
            "track",
            "song",
            "name",
            "tracktitle",
            "current_song",
            "currentTrack",
            "songname",
            "onair",
        )
        val composed = when {
            !artist.isNullOrBlank() && !title.isNullOrBlank() -> "$artist - $title"
            !title.isNullOrBlank() -> title
            !artist.isNullOrBlank() -> artist
            else -> json.firstNonBlank("program", "show", "dj", "text", "value")
        } ?: return null

        val album = json.firstNonBlank("album", "program", "show", "genre", "dj")
        // The time label is copied as raw text, not parsed, so its format is whatever the server
        // sends.
        val timestamp = json.firstNonBlank(
            "time",
            "start",
            "started",
            "played",
            "played_at",
            "datetime",
            "when",
        )

        return TrackInfo(
            title = composed,
            subtitle = album,
            timeLabel = timestamp,
        )
    }

    /**
     * optString gives an empty string for absent keys and the text "null" for JSON null, so both
     * are skipped. Numbers and booleans come back as their text form.
     */
    private fun JSONObject.firstNonBlank(vararg keys: String): String? {
        for (key in keys) {
            val value = optString(key).trim()
            if (value.isNotEmpty() && value != "null") {
                return value
            }
        }
        return null
    }

    /**
     * Each section is loaded under its own failure handling, so any one of them can be empty or
     * null while the others are filled.
     */
    data class ProgramData(
        val currentTrack: TrackInfo?,
        val nextTracks: List<TrackInfo>,
        val history: List<TrackInfo>,
        val upcomingPrograms: List<ProgramEntry>,
    )

    private companion object {
        private const val LAST_TRACK_URL = BuildConfig.LAST_TRACK_URL
        private const val ON_AIR_URL = BuildConfig.AIR_TRACKS_URL
        private const val NEXT_TRACK_URL = BuildConfig.NEXT_TRACK_URL
        private const val SITE_SCHEDULE_URL =
            "https://station-site.example/api/schedule"
        private const val CALENDAR_URL =
            "https://calendar.google.com/calendar/ical/station.calendar%40example.com/public/basic.ics"

        /**
         * Both limits apply after parsing and deduplication.
         */
        private const val MAX_NEXT_TRACKS = 7
        private const val MAX_HISTORY_ITEMS = 10
        const val MAX_UPCOMING_PROGRAMS = 10
        const val USER_AGENT = "SyviRelAndroid/1.0"

        /**
         * DateTimeFormatter is immutable and thread-safe, so one 24-hour instance serves all
         * calls.
         */
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}
