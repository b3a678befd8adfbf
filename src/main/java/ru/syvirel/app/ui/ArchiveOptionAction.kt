/*
 * Turns one chosen filter option into a view-model filter call and draws its label; the action is
 * a plain function object, so it can be passed wherever a click callback is expected.
 */
package ru.syvirel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.syvirel.app.data.ArchiveOption

/**
 * Picks the option on its axis ("series" or "kind"), keeps the other axis, and closes the dialog.
 */
class ArchiveOptionAction(
    private val filter: String,
    private val model: ArchiveViewModel,
    private val option: ArchiveOption,
    private val state: State<ArchiveUiState>,
    private val filterDialog: MutableState<ArchiveOption.Type?>
) : () -> Unit {
    override fun invoke() {
        // Any filter string other than "series" falls to the kind branch.
        if (filter == "series") model.filter(option.id, state.value.kindId) else model.filter(state.value.seriesId, option.id)
        filterDialog.value = null
    }
}

@Composable
internal fun ArchiveOptionLabel(option: ArchiveOption) {
    Text(option.name)
}
