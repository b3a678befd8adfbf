/*
 * Scrapes the blog page into at most ten posts and keeps the last non-empty result as a JSON
 * string in private preferences. refreshPosts blocks on the network fetch, caches the parsed list
 * only when it is non-empty, and returns it. loadCachedPosts reads the saved string back without
 * any network access. Optional fields are stored as empty strings and turned back into null on
 * load.
 */
package ru.syvirel.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class BlogRepository(context: Context) {
    /**
     * One store holds the cached JSON, and MODE_PRIVATE limits access to this app.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("bard_radio_blog", Context.MODE_PRIVATE)

    fun loadCachedPosts(): List<BlogPost> {
        // With nothing saved yet the result is an empty list, and any parse failure below gives
        // the same result.
        val raw = preferences.getString(KEY_BLOG_CACHE, null) ?: return emptyList()
        return runCatching {
            val json = JSONArray(raw)
            buildList {
                for (index in 0 until json.length()) {
                    val item = json.getJSONObject(index)
                    add(
                        BlogPost(
                            title = item.getString("title"),
                            author = item.optString("author").ifBlank { null },
                            dateLabel = item.optString("dateLabel").ifBlank { null },
                            excerpt = item.optString("excerpt").ifBlank { null },
                            coverImageUrl = item.optString("coverImageUrl").ifBlank { null },
                            url = item.getString("url"),
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun refreshPosts(): List<BlogPost> {
        val posts = fetchPosts()
        // An empty fetch keeps the previous cache but still returns the empty list.
        if (posts.isNotEmpty()) {
            val json = JSONArray()
            posts.forEach { post ->
                json.put(
                    JSONObject().apply {
                        put("title", post.title)
                        put("author", post.author.orEmpty())
                        put("dateLabel", post.dateLabel.orEmpty())
                        put("excerpt", post.excerpt.orEmpty())
                        put("coverImageUrl", post.coverImageUrl.orEmpty())
                        put("url", post.url)
                    }
                )
            }
            preferences.edit().putString(KEY_BLOG_CACHE, json.toString()).apply()
        }
        return posts
    }

    private fun fetchPosts(): List<BlogPost> {
        // The request is synchronous with a 15-second timeout, and request failures propagate out
        // of refreshPosts with the cache untouched.
        val document = Jsoup.connect("https://music-station.example/blog")
            .timeout(15000)
            .userAgent(USER_AGENT)
            .get()

        // take runs before mapNotNull, so cards skipped below still count toward the ten.
        return document.select("article.blog-card")
            .take(MAX_POSTS)
            .mapNotNull { element ->
                val linkElement = element.selectFirst("h3 a[href]") ?: return@mapNotNull null
                // A card without a usable link is dropped, because url is required.
                val url = linkElement.resolvedUrl("href") ?: return@mapNotNull null
                val dateElement = element.selectFirst("time[datetime]")
                val publishedAt = dateElement?.attr("datetime").orEmpty()
                BlogPost(
                    title = linkElement.text().trim(),
                    author = null,
                    dateLabel = formatPublishedAt(publishedAt) ?: dateElement?.text()?.trim(),
                    excerpt = element.selectFirst(".blog-card-copy p")?.text()?.trim().orEmpty().ifBlank { null },
                    coverImageUrl = element.selectFirst(".blog-card-image img[src]")?.resolvedUrl("src"),
                    url = url,
                )
            }
    }

    private fun Element.resolvedUrl(attributeName: String): String? {
        // When absUrl cannot resolve the value, it returns an empty string, so the raw attribute
        // is used instead.
        val value = absUrl(attributeName).ifBlank { attr(attributeName) }
        return value.ifBlank { null }
    }

    private fun formatPublishedAt(value: String): String? {
        // Empty or offset-less values fail to parse and give null.
        return runCatching {
            OffsetDateTime.parse(value).format(DISPLAY_DATE_FORMAT)
        }.getOrNull()
    }

    private companion object {
        const val KEY_BLOG_CACHE = "blog_cache"
        const val MAX_POSTS = 10
        const val USER_AGENT = "SyviRelAndroid/1.0"
        /**
         * The day is unpadded, the month name is in Russian, and time uses 24 hours, so 9:05
         * prints as 09:05.
         */
        val DISPLAY_DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale.forLanguageTag("ru"))
    }
}
