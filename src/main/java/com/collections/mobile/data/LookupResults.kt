package com.collections.mobile.data

/** What the LastDodo script reads from an item page. */
data class ComicMetadata(
    val title: String,
    val series: String,
    val number: String,
    val publisher: String,
    val year: String,
    val coverUrl: String,
)

/** A movie lookup search result; rating and genre are filled once its details are loaded. */
data class ImdbSearchResult(
    val id: String,
    val title: String,
    val year: Int?,
    val subtitle: String,
    val rating: Double? = null,
    val genre: String = "",
)

data class CollectionSummary(val id: String, val name: String)
