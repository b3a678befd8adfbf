/*
 * Wraps content in a light Material 3 scheme built from colour resources, so the palette changes
 * without code changes. Blue is primary, red is both secondary and tertiary, and ink is used on
 * cream and surface; unset roles keep lightColorScheme's defaults.
 */
package ru.syvirel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import ru.syvirel.app.R

/**
 * The app's Material theme; its colour scheme comes from the bard_* colours.
 */
@Composable
fun SyviRelTheme(content: @Composable () -> Unit) {
    val ink = colorResource(R.color.bard_ink)
    val surface = colorResource(R.color.bard_surface)
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.bard_blue),
            onPrimary = surface,
            secondary = colorResource(R.color.bard_red),
            onSecondary = surface,
            tertiary = colorResource(R.color.bard_red),
            background = colorResource(R.color.bard_cream),
            onBackground = ink,
            surface = surface,
            onSurface = ink,
        ),
        content = content,
    )
}
