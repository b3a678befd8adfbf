/*
 * Shared building blocks for the tabs: a titled card, a two-line track row, timer slider and
 * preset controls, and two forms of link row. Each is stateless: values come in as parameters and
 * changes leave through callbacks, so the caller owns every piece of state.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.syvirel.app.data.TrackInfo

/** A titled card; the content is laid out in a column under the title and the subtitle. */
@Composable
fun SectionCard(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            content()
        }
    }
}

@Composable
fun TrackRow(track: TrackInfo) {
    Column {
        Text(track.title, fontWeight = FontWeight.SemiBold)
        // Null parts are dropped before joining, so a track with only a time shows just the time;
        // if both are null, or the result is blank, the second line is left out.
        listOfNotNull(track.subtitle, track.timeLabel).joinToString(" · ").takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The label shows the integer value while the slider works in Floats; the caller turns the
 * reported Float back into the Int it passes in.
 */
@Composable
fun TimerSlider(
    label: String,
    value: Int,
    range: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    onValueChange: (Float) -> Unit,
) {
    Text("$label: $value")
    // With steps = 0 the slider is continuous; with steps above zero it snaps to steps + 1 equal
    // intervals, e.g. range 0..60 with 11 steps stops every 5.
    Slider(value = value.toFloat(), onValueChange = onValueChange, valueRange = range, steps = steps)
}

/** A preset in minutes, selected while the sliders add up to it; a tap sets both sliders. */
@Composable
fun TimerPresetButton(preset: Int, hours: Int, minutes: Int, onPick: (Int, Int) -> Unit) {
    // For preset 90 the chip is selected at 1 h 30 min and a tap passes (1, 30); selection
    // compares only the total in minutes, not the split.
    FilterChip(
        selected = hours * 60 + minutes == preset,
        onClick = { onPick(preset / 60, preset % 60) },
        label = { Text("$preset мин") },
    )
}

@Composable
fun LinkCard(title: String, url: String, action: @Composable () -> Unit) {
    // The text column takes the remaining width through weight, so the action keeps its natural
    // size on the right and a long URL wraps instead of pushing it off.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        action()
    }
}

@Composable
fun LinkTile(title: String, url: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area responds to taps as well as the text.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
