package ru.syvirel.app.ui

// Default key/content type for lazy items: always null.
object ArchiveNullKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item, including null, maps to null.
     */
    override fun invoke(item: Any?) = null
}
