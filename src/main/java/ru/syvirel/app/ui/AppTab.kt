/*
 * Four tabs with Russian display titles; ordinals follow declaration order, Player first.
 */
package ru.syvirel.app.ui

enum class AppTab(val title: String) {
    Player("Плеер"),
    Timer("Таймер"),
    Programs("Программы"),
    Links("Ссылки"),
}
