/*
 * Renders one archive option as an ArchiveTextButton with an ArchiveOptionLabel inside, and an
 * ArchiveOptionAction built from the filter, view model, option, UI state and filter-dialog state.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.syvirel.app.data.ArchiveOption

class ArchiveOptionItem(
    private val items: List<ArchiveOption>,
    private val filter: String,
    private val model: ArchiveViewModel,
    private val state: State<ArchiveUiState>,
    private val filterDialog: MutableState<ArchiveOption.Type?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // The action is rebuilt only when filter, model, option or state changes, because
        // filterDialog is not a remember key.
        val action = remember(filter, model, option, state) {
            ArchiveOptionAction(
                filter,
                model,
                option,
                state,
                filterDialog
            )
        }
        ArchiveTextButton(
            action
        ) {
            ArchiveOptionLabel(option)
        }
    }
}
