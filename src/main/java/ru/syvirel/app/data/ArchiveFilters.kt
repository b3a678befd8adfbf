/*
 * Pairs the series and kind option lists that the archive's filter endpoint returns.
 */
package ru.syvirel.app.data

data class ArchiveFilters(val series: List<ArchiveOption>, val kinds: List<ArchiveOption>)
