package ru.syvirel.app.data

/**
 * Each entry needs an integer id and a string name, or parsing throws.
 */
data class ArchiveOption(val id: Int, val name: String) {
    /** The filter axis an option belongs to. */
    enum class Type { Series, Kind }
}
