package ru.syvirel.app.data

/**
 * Карточка серии: метаданные эпизода, описание, список версий аудио
 * и список файлов-частей выбранной версии.
 */
data class ArchiveDetail(
    val episode: ArchiveEpisode,
    val description: String,
    val versionId: Int?,
    val versions: List<ArchiveVersion>,
    val audio: List<ArchiveAudio>,
)
