/*
 * Suspends while the view store loads the list view saved under viewKey, then returns that stored
 * state.
 */
package com.collections.mobile.ui

import com.collections.mobile.data.CollectionListViewState
import com.collections.mobile.data.CollectionListViewStore

suspend fun loadItemListView(viewStore: CollectionListViewStore, viewKey: String): CollectionListViewState =
    viewStore.load(viewKey)
