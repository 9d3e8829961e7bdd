/*
 * A callback bound to one item summary that asks the view model to toggle its favorite state.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary

class ToggleFavoriteAction(
    private val viewModel: CollectionViewModel,
    private val item: CollectionItemSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(item)
    }
}
