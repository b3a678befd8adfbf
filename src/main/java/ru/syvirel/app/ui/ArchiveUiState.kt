package ru.syvirel.app.ui

import ru.syvirel.app.data.ArchiveDetail
import ru.syvirel.app.data.ArchiveEpisode
import ru.syvirel.app.data.ArchiveFilters

/**
 * The archive screen's state: the list with its query, filters and pages, and the open detail.
 * The defaults are an empty list before the first load, with no detail open.
 */
data class ArchiveUiState(
    val query: String = "",
    val seriesId: Int? = null,
    val kindId: Int? = null,
    val filters: ArchiveFilters = ArchiveFilters(emptyList(), emptyList()),
    val episodes: List<ArchiveEpisode> = emptyList(),
    val page: Int = 0,
    val lastPage: Int = 0,
    val total: Int = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val detail: ArchiveDetail? = null,
    val detailOpen: Boolean = false,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val busy: Boolean = false,
    val notice: String? = null,
)
