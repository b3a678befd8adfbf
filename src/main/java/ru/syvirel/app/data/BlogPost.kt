/*
 * Holds one blog entry; only the title and the url are required.
 */
package ru.syvirel.app.data

data class BlogPost(
    val title: String,
    val author: String? = null,
    val dateLabel: String? = null,
    val excerpt: String? = null,
    val coverImageUrl: String? = null,
    val url: String,
)
