package ru.syvirel.app.data

/** Один аудиофайл архивной версии: часть, размер, ссылки и контроль целостности. */
data class ArchiveAudio(
    val id: Int,
    val part: Int,
    val filename: String,
    val durationMs: Long,
    val sizeBytes: Long,
    val streamUrl: String,
    val downloadUrl: String?,
    val sha256: String?,
    val updatedAt: String?,
)
