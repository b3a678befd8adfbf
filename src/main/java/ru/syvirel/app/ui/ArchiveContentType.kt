/*
 * Adapts a per-option content-type function to an index-based lookup over the option list.
 */
package ru.syvirel.app.ui

import ru.syvirel.app.data.ArchiveOption

class ArchiveContentType(
    private val contentType: (ArchiveOption) -> Any?,
    private val items: List<ArchiveOption>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
