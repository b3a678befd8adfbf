/*
 * Keeps a refresh icon and two button labels as composable lambdas in one object, giving a refined
 * main screen the same instances on every read.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// ==================== Composable Singletons for RefinedMainScreen ====================
object ComposableSingletonsRefinedMainScreen {
    lateinit var refreshIcon: @Composable () -> Unit
    lateinit var startTimerButtonText: @Composable RowScope.() -> Unit
    lateinit var cancelButtonText: @Composable RowScope.() -> Unit

    /**
     * Assigns the lateinit vars when the object is first touched, so no read from outside the
     * object can reach an uninitialised property.
     */
    init {
        refreshIcon = { Icon(Icons.Rounded.Refresh, contentDescription = "Обновить эфир") }
        startTimerButtonText = { Text("Запустить таймер") }
        cancelButtonText = { Text("Отменить") }
    }
}
