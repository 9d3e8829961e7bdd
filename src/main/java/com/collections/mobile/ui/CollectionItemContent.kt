/*
 * Renders one row of a lazy collection list. When called with a position, it takes that item from
 * items and builds remembered tap and long-press callbacks. It passes them, with the selection,
 * compact and quick flags, to CollectionItemRow. A tap sends the item and filteredItems to
 * onItemClick, and a long press goes to viewModel.selectItem.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionListViewMode

class CollectionItemContent(
    private val items: List<CollectionItemSummary>,
    private val state: CollectionUiState,
    private val onItemClick: (CollectionItemSummary, List<CollectionItemSummary>) -> Unit,
    private val filteredItems: List<CollectionItemSummary>,
    private val viewModel: CollectionViewModel,
    private val selectedItemId: String?,
    private val compactRows: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keying remember on the callback, the item and the list keeps the same lambda across
        // recompositions, so the row sees an unchanged parameter until one of these changes.
        val onSelected: () -> Unit = remember(onItemClick, item, filteredItems) {
            { onItemClick(item, filteredItems) }
        }
        val onLongPress: () -> Unit = remember(viewModel, item) {
            { viewModel.selectItem(item) }
        }
        // quick is true only when the list view mode is QUICK; selected compares ids, so a null
        // selectedItemId marks no row.
        CollectionItemRow(
            item = item,
            collection = state.selectedCollection,
            onSelected = onSelected,
            onLongPress = onLongPress,
            viewModel = viewModel,
            selected = item.id == selectedItemId,
            compact = compactRows,
            quick = state.appearance.listViewMode == CollectionListViewMode.QUICK
        )
    }
}
