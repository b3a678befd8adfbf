/*
 * One selectable version of an episode: its id and display label.
 */
package ru.syvirel.app.data

data class ArchiveVersion(val id: Int, val label: String)
