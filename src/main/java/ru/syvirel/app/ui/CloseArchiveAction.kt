/*
 * Wraps the view model's close call as a no-argument function object.
 */
package ru.syvirel.app.ui

private class CloseArchiveAction(private val viewModel: ArchiveViewModel) : () -> Unit {
    override fun invoke() = viewModel.close()
}
