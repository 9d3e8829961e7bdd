/*
 * A callback bound to one issue that asks the view model to toggle its bought state.
 */
package com.collections.mobile.ui

class ToggleComicIssueAction(
    private val viewModel: CollectionViewModel,
    private val issue: MissingComicIssueListItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleComicIssueBought(issue)
    }
}
