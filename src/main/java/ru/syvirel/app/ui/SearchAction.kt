/*
 * Function object that passes each query string straight to the view model's search.
 */
package ru.syvirel.app.ui

private class SearchAction(
    private val viewModel: ArchiveViewModel
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.search(query)
}
