/*
 * Defines six tabs, each holding the Russian label shown for it.
 */
package ru.syvirel.app.ui

internal enum class FinalTab(
  val title: String,
) {
  Player(title = "Плеер"),
  Timer(title = "Таймер"),
  Equalizer(title = "Настройки"),
  Blog(title = "Блог"),
  Archive(title = "Архив"),
  Links(title = "Ссылки"),
}
