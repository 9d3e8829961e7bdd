/*
 * Holds a collection list's saved query, sort, category, favorites filter and scroll position,
 * plus a normalizer for invalid values.
 */
package com.collections.mobile.data

data class CollectionListViewState(
    val query: String = "",
    val sort: String = "NEWEST",
    val category: String = "",
    val favoritesOnly: Boolean = false,
    val firstVisibleIndex: Int = 0,
    val firstVisibleOffset: Int = 0
) {
    /**
     * An unknown sort becomes NEWEST, and negative scroll values clamp to 0; for example, index -3
     * becomes 0.
     */
    fun normalized(): CollectionListViewState = copy(
        sort = sort.takeIf { it in setOf("AZ", "ZA", "OLDEST", "NEWEST", "YEAR") } ?: "NEWEST",
        firstVisibleIndex = firstVisibleIndex.coerceAtLeast(0),
        firstVisibleOffset = firstVisibleOffset.coerceAtLeast(0)
    )
}
