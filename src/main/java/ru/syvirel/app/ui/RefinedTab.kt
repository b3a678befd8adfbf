/*
 * Each tab pairs an enum constant with its Russian display title.
 */
package ru.syvirel.app.ui

enum class RefinedTab(val title: String) {
    Player("Плеер"),
    Timer("Таймер"),
    Equalizer("Эквалайзер"),
    Links("Ссылки")
}
