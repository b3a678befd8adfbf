/*
 * Holds one refresh-icon lambda with its accessibility description in an object; the init block
 * sets it on first access, so every reader gets the same instance.
 */
package ru.syvirel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// ==================== Composable Singletons for PlayerTab ====================
object ComposableSingletonsPlayerTab {
    lateinit var refreshIcon: @Composable () -> Unit

    init {
        refreshIcon = { Icon(Icons.Rounded.Refresh, contentDescription = "Обновить эфир") }
    }
}
