/*
 * Key joins episode and version, for example "7:null".
 */
package ru.syvirel.app.metrics

data class ListeningTarget(val episode: Int, val version: Int?, val audio: Int) {
    val key: String get() = "$episode:$version"
}
