package ru.syvirel.app.data

/** Краткое описание одного архивного эпизода. */
data class ArchiveEpisode(
    val id: Int,
    val title: String,
    val date: String?,
    val coverUrl: String?,
    val durationMs: Long,
    val partsCount: Int,         // количество файлов-частей
    val series: String,
)
