/*
 * A click callback bound to one item. When invoked, it passes that item and the filtered list it
 * was shown in to onItemClick.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionItemSummary

class OnItemClickAction(
    private val onItemClick: (CollectionItemSummary, List<CollectionItemSummary>) -> Unit,
    private val item: CollectionItemSummary,
    private val filteredItems: List<CollectionItemSummary>,
) : () -> Unit {
    override fun invoke() {
        onItemClick(item, filteredItems)
    }
}
