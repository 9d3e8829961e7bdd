/*
 * Keeps references to the lazy list state and the mutable filter states. When dispose runs,
 * currentItemListView reads their latest values and the resulting snapshot is written to the view
 * store under viewKey.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.collections.mobile.data.CollectionListViewStore

/** Saves the current list view when the screen leaves composition. */
class ItemListDisposeEffect(
    private val listState: LazyListState,
    private val viewStore: CollectionListViewStore,
    private val viewKey: String,
    private val canRemember: State<Boolean>,
    private val query: MutableState<String>,
    private val selectedSortName: MutableState<String>,
    private val selectedCategory: MutableState<String>,
    private val favoritesOnly: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing is saved when restoring is disallowed or the lazy list reports zero items, so an
        // empty list never replaces a stored view.
        if (isItemListRestorable(canRemember) && listState.layoutInfo.totalItemsCount > 0) {
            viewStore.save(
                viewKey,
                currentItemListView(listState, query, selectedSortName, selectedCategory, favoritesOnly),
            )
        }
    }
}
