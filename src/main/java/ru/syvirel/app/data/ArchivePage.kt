/*
 * One catalogue page of episodes, with the current page, last page and total count.
 */
package ru.syvirel.app.data

data class ArchivePage(val episodes: List<ArchiveEpisode>, val page: Int, val lastPage: Int, val total: Int)
