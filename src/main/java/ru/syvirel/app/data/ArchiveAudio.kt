package ru.syvirel.app.data

/**
 * Один аудиофайл архивной версии: часть, размер, ссылки и контроль целостности. The last four
 * fields hold its download's state, read from DownloadManager; the defaults are a part with no
 * download.
 */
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
    val local: String? = null,
    val pending: Boolean = false,
    val status: String? = null,
    val progress: Long = 0L,
)
