/*
 * No-argument function object that forwards to the view model's detail retry.
 */
package ru.syvirel.app.ui

private class RetryDetailAction(
    private val viewModel: ArchiveViewModel
) : () -> Unit {
    override fun invoke() = viewModel.retryDetail()
}
