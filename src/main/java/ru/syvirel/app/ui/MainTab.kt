/*
 * Defines three tabs whose names and labels match entries in FinalTab.
 */
package ru.syvirel.app.ui

internal enum class MainTab(
  val title: String,
) {
  Player(title = "Плеер"),
  Timer(title = "Таймер"),
  Links(title = "Ссылки"),
}
