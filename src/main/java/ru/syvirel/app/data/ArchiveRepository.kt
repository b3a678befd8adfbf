/*
 * Fetches archive catalogue pages, filter options and episode details over HTTPS and maps the JSON
 * replies into data objects. Each public call builds a path and passes it to the shared get
 * helper, which returns the parsed body or throws IOException with a user-facing message. The
 * companion's parsers then map that JSON. Every cover and audio link goes through trustedUrl, so
 * rejected links become null.
 */
package ru.syvirel.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class ArchiveRepository {
    /**
     * Parameters keep insertion order and only values are encoded; e.g. "jazz", series 3, page 2
     * gives ?q=jazz&page=2&per_page=24&series_id=3.
     */
    fun catalog(query: String, seriesId: Int?, kindId: Int?, page: Int): ArchivePage {
        val params = linkedMapOf("q" to query.take(200), "page" to page.toString(), "per_page" to "24")
        seriesId?.let { params["series_id"] = it.toString() }
        kindId?.let { params["kind_id"] = it.toString() }
        val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        return parsePage(get("?$query"))
    }

    /**
     * A missing series or kinds array yields an empty list, because options accepts null.
     */
    fun filters(): ArchiveFilters {
        val root = get("/filters")
        return ArchiveFilters(options(root.optJSONArray("series")), options(root.optJSONArray("kinds")))
    }

    /**
     * The version is appended only when given, e.g. id 7 and version 2 request /7?version=2.
     */
    fun detail(id: Int, versionId: Int? = null): ArchiveDetail {
        val version = versionId?.let { "?version=$it" }.orEmpty()
        return parseDetail(get("/$id$version"))
    }

    /**
     * Blocks the calling thread until a reply arrives or a timeout elapses.
     */
    private fun get(path: String): JSONObject {
        val connection = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "StreamAppAndroid/3.28")
        }
        try {
            // Any status other than 200, including other 2xx codes, ends in an IOException.
            val code = connection.responseCode
            // A body that is not a JSON object throws JSONException rather than IOException.
            if (code == 200) return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            throw IOException(when (code) {
                404 -> "Передача или архив сейчас недоступны."
                422 -> "Проверьте параметры поиска."
                429 -> "Слишком много запросов. Подождите минуту и повторите."
                else -> "Сайт временно недоступен (HTTP $code). Повторите позже."
            })
        } finally {
            // Runs on success, on an error status and on exceptions alike.
            connection.disconnect()
        }
    }

    companion object {
        const val BASE = "https://api-host.example/api/archive"

        // Accepts only https links to the archive host that carry no user info.
        fun trustedUrl(raw: String?): String? = raw?.takeIf { runCatching {
            // A raw value that cannot be parsed as a URI is rejected rather than thrown, and a
            // null raw value returns null.
            val uri = URI(it); uri.scheme == "https" && uri.host == "api-host.example" && uri.userInfo == null
        }.getOrDefault(false) }

        /**
         * Absent keys, JSON null and blank strings all become null.
         */
        private fun JSONObject.optional(name: String) = if (isNull(name)) null else optString(name).ifBlank { null }
        private fun options(array: JSONArray?) = buildList {
            val source = array ?: return@buildList
            // Each entry must carry an integer id and a name, or JSONException is thrown.
            for (i in 0 until source.length()) with(source.getJSONObject(i)) {
                add(ArchiveOption(getInt("id"), getString("name")))
            }
        }
        private fun episode(source: JSONObject) = with(source) {
            // A negative duration is clamped to 0, and a missing parts count reads as 0. Series
            // names are joined with ", ".
            ArchiveEpisode(getInt("id"), getString("title"), optional("first_aired_on"),
                trustedUrl(optional("cover_url")), optLong("duration_ms").coerceAtLeast(0),
                optInt("parts_count"), options(optJSONArray("series")).joinToString { it.name })
        }
        fun parsePage(root: JSONObject): ArchivePage {
            // Both data and meta are required, and each meta field must be an integer.
            val items = root.getJSONArray("data"); val meta = root.getJSONObject("meta")
            return ArchivePage((0 until items.length()).map { episode(items.getJSONObject(it)) },
                meta.getInt("current_page"), meta.getInt("last_page"), meta.getInt("total"))
        }
        fun parseDetail(root: JSONObject): ArchiveDetail {
            val data = root.getJSONObject("data"); val versions = data.getJSONArray("versions"); val audio = data.getJSONArray("audio")
            return ArchiveDetail(episode(data), data.optional("description").orEmpty(),
                if (data.isNull("selected_version_id")) null else data.getInt("selected_version_id"),
                (0 until versions.length()).map { with(versions.getJSONObject(it)) { ArchiveVersion(getInt("id"), optional("label") ?: "Версия ${getInt("number")}") } },
                (0 until audio.length()).mapNotNull {
                    val item = audio.getJSONObject(it)
                    // Audio entries without an accepted stream link are skipped, so this list can
                    // be shorter than the JSON array.
                    val stream = trustedUrl(item.optional("stream_url")) ?: return@mapNotNull null
                    // A missing duration or size reads as 0 and is not clamped.
                    ArchiveAudio(item.getInt("id"), item.getInt("part"), item.getString("filename"), item.optLong("duration_ms"),
                        item.optLong("size_bytes"), stream, trustedUrl(item.optional("download_url")), item.optional("sha256"), item.optional("updated_at"))
                })
        }
    }
}
