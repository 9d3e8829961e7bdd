/*
 * A suspending wrapper that saves a list view under viewKey. saveItemListViewDelayed calls it
 * inside Dispatchers.IO.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionListViewState
import com.collections.mobile.data.CollectionListViewStore

internal suspend fun saveItemListView(
    viewStore: CollectionListViewStore,
    viewKey: String,
    view: CollectionListViewState,
) {
    viewStore.save(viewKey, view)
}
