/*
 * Adapts a per-option key function to an index-based lookup over the option list.
 */
package ru.syvirel.app.ui

import ru.syvirel.app.data.ArchiveOption

class ArchiveItemKey(
    private val key: (ArchiveOption) -> Any?,
    private val items: List<ArchiveOption>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key.invoke(items[index])
}
