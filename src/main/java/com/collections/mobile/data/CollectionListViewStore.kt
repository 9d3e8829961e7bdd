/*
 * Persists list view states as JSON strings under per-collection keys. Storage is passed in as
 * read and write functions, and a second constructor backs them with a private SharedPreferences
 * file. Both load and save normalize the state.
 */
package com.collections.mobile.data

import android.content.Context
import java.util.Locale
import org.json.JSONObject

class CollectionListViewStore(
    private val readValue: (String) -> String?,
    private val writeValue: (String, String) -> Unit
) {
    /**
     * Each access looks up the same preferences file, and writes use apply, which commits
     * asynchronously.
     */
    constructor(context: Context) : this(
        readValue = { key ->
            context.getSharedPreferences("collection_list_views", Context.MODE_PRIVATE).getString(key, null)
        },
        writeValue = { key, value ->
            context.getSharedPreferences("collection_list_views", Context.MODE_PRIVATE).edit().putString(key, value).apply()
        }
    )

    /**
     * Any failure, such as malformed JSON, yields the default instead of throwing.
     */
    fun load(key: String, default: CollectionListViewState = CollectionListViewState()): CollectionListViewState = runCatching {
        // A missing key returns the default as given, without normalizing it.
        val raw = readValue(key) ?: return@runCatching default
        val json = JSONObject(raw)
        // Absent fields fall back to empty strings, false, 0, or NEWEST for sort.
        CollectionListViewState(
            query = json.optString("query"),
            sort = json.optString("sort", "NEWEST"),
            category = json.optString("category"),
            favoritesOnly = json.optBoolean("favoritesOnly"),
            firstVisibleIndex = json.optInt("index"),
            firstVisibleOffset = json.optInt("offset")
        ).normalized()
    }.getOrElse { default }

    fun save(key: String, value: CollectionListViewState) {
        val normalized = value.normalized()
        // The keys index and offset must match the names that load reads.
        val raw = JSONObject()
            .put("query", normalized.query).put("sort", normalized.sort)
            .put("category", normalized.category).put("favoritesOnly", normalized.favoritesOnly)
            .put("index", normalized.firstVisibleIndex).put("offset", normalized.firstVisibleOffset)
            .toString()
        writeValue(key, raw)
    }

    companion object {
        /**
         * Local keys ignore host and port, while remote keys trim and lowercase the host; for
         * example, " Host " with port 80 and id 7 gives remote:host:80:7.
         */
        fun key(mode: String, hostname: String, port: Int, collectionId: String): String =
            if (mode == "LOCAL") "local:$collectionId" else {
                "remote:${hostname.trim().lowercase(Locale.ROOT)}:$port:$collectionId"
            }
    }
}
