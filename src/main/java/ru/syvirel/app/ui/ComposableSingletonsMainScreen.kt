/*
 * Keeps ready-made composable lambdas for a main screen, a refresh icon and button labels, in one
 * object, so each read returns the same lambda until someone reassigns the var.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// ==================== Composable Singletons for MainScreen ====================
object ComposableSingletonsMainScreen {
    lateinit var refreshIcon: @Composable () -> Unit
    /**
     * The RowScope receiver lets these labels be passed directly as Row-based content, such as the
     * body of a button.
     */
    lateinit var startTimerButtonText: @Composable RowScope.() -> Unit
    lateinit var cancelButtonText: @Composable RowScope.() -> Unit
    lateinit var openButtonText1: @Composable RowScope.() -> Unit
    lateinit var openButtonText2: @Composable RowScope.() -> Unit
    lateinit var openButtonText3: @Composable RowScope.() -> Unit
    lateinit var openButtonText4: @Composable RowScope.() -> Unit
    lateinit var openButtonText5: @Composable RowScope.() -> Unit
    lateinit var openButtonText6: @Composable RowScope.() -> Unit

    /**
     * Runs on the first access to the object, so every lateinit var is set before outside code can
     * read it; the six open labels are separate vars with identical text.
     */
    init {
        refreshIcon = { Icon(Icons.Rounded.Refresh, contentDescription = "Обновить эфир") }
        startTimerButtonText = { Text("Запустить таймер") }
        cancelButtonText = { Text("Отменить") }
        openButtonText1 = { Text("Открыть") }
        openButtonText2 = { Text("Открыть") }
        openButtonText3 = { Text("Открыть") }
        openButtonText4 = { Text("Открыть") }
        openButtonText5 = { Text("Открыть") }
        openButtonText6 = { Text("Открыть") }
    }
}
