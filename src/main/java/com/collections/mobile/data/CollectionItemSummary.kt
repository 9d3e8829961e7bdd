package com.collections.mobile.data

/** Read-only shape for remote list/detail payloads. */
data class CollectionItemSummary(
    val id: String,
    val title: String,
    val subtitle: String,
    val year: Int?,
    val addedDate: String,
    val rating: Double,
    val isFavorite: Boolean,
    val isWatched: Boolean,
    val itemCategory: String = "",
    val imageUrl: String?,
    /** Series title from GCD metadata; empty when not set. */
    val comicSeriesTitle: String = "",
    /** Issue number from GCD metadata; empty when not set. */
    val issueNumber: String = "",
    /** GCD issue ID; empty when not set. */
    val gcdIssueId: String = "",
)
