package com.collections.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.collections.mobile.data.CollectionListViewStore

/** Saves the current list view when the screen leaves composition. */
class ItemListDisposeEffect(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val viewStore: CollectionListViewStore,
    private val viewKey: String,
    private val canRemember: State<Boolean>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val selectedSortName: androidx.compose.runtime.MutableState<String>,
    private val selectedCategory: androidx.compose.runtime.MutableState<String>,
    private val favoritesOnly: androidx.compose.runtime.MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * dispose cannot suspend, so the save runs at once on the calling thread, without a delay or
     * IO switch.
     */
    override fun dispose() {
        // This uses the same guard as the delayed save: skip the save when the view is not
        // restorable or the list is empty.
        if (isItemListRestorable(canRemember) && listState.layoutInfo.totalItemsCount > 0) {
            viewStore.save(
                viewKey,
                currentItemListView(listState, query, selectedSortName, selectedCategory, favoritesOnly),
            )
        }
    }
}
