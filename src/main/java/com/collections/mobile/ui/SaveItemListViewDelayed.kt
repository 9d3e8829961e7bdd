package com.collections.mobile.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.collections.mobile.data.CollectionListViewState
import com.collections.mobile.data.CollectionListViewStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Waits briefly, then persists the list view on the IO dispatcher if it can be restored. */
suspend fun saveItemListViewDelayed(
    listState: LazyListState,
    canRemember: State<Boolean>,
    viewStore: CollectionListViewStore,
    viewKey: String,
    state: CollectionListViewState,
) {
    // If the coroutine is cancelled during this pause, nothing is saved.
    delay(300)
    // An empty list is never saved, so an unloaded list cannot overwrite a stored view.
    if (isItemListRestorable(canRemember) && listState.layoutInfo.totalItemsCount > 0) {
        withContext(Dispatchers.IO) {
            saveItemListView(viewStore, viewKey, state)
        }
    }
}
