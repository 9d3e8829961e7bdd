package com.collections.mobile.data

import android.content.Context
import androidx.core.content.edit
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collections and their items as JSON: in app storage in LOCAL mode, on the collection server at
 * http://hostname:port in REMOTE mode. A remote write that fails with an I/O error is kept in a
 * pending list, which survives restarts, until retryPending sends it.
 */
class CollectionRepository(context: Context, private val mode: StorageMode, server: ServerSettings) {
    private val preferences = context.getSharedPreferences("collection_items", Context.MODE_PRIVATE)
    private val baseUrl = "http://${server.hostname.trim()}:${server.port}"
    private val pendingKey = "pending:$baseUrl"

    /** The server's collections, or the one default collection when there are none. */
    fun collections(): List<CollectionSummary> =
        (if (mode == StorageMode.LOCAL) emptyList() else JSONArray(httpText("$baseUrl/collections")).objects())
            .map { CollectionSummary(it.getString("id"), it.optString("name", it.getString("id"))) }
            .ifEmpty { listOf(CollectionSummary("default", "My collection")) }

    fun items(collectionId: String): List<JSONObject> = JSONArray(
        if (mode == StorageMode.LOCAL) preferences.getString("items:$collectionId", "[]")
        else httpText("$baseUrl/collections/$collectionId/items"),
    ).objects()

    /** Stores the item in place of the one with its id. */
    fun save(collectionId: String, item: JSONObject) {
        if (mode == StorageMode.LOCAL) {
            val items = items(collectionId).filter { it.getString("id") != item.getString("id") } + item
            preferences.edit { putString("items:$collectionId", JSONArray(items).toString()) }
            return
        }
        try {
            send(collectionId, item)
        } catch (error: IOException) {
            savePending(pending() + JSONObject().put("collection", collectionId).put("item", item))
        }
    }

    fun pending(): List<JSONObject> = JSONArray(preferences.getString(pendingKey, "[]")).objects()

    /** Sends the pending writes in order and keeps only those that fail again; returns how many. */
    fun retryPending(): Int {
        val failed = pending().filterNot { runCatching { send(it.getString("collection"), it.getJSONObject("item")) }.isSuccess }
        savePending(failed)
        return failed.size
    }

    private fun savePending(writes: List<JSONObject>) = preferences.edit { putString(pendingKey, JSONArray(writes).toString()) }

    private fun send(collectionId: String, item: JSONObject) {
        httpText("$baseUrl/collections/$collectionId/items/${item.getString("id")}", "PUT", item)
    }
}

/** Throws IOException when the server can't be reached, IllegalStateException when it refuses. */
internal fun httpText(url: String, method: String = "GET", body: JSONObject? = null): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 5000
        connection.readTimeout = 10000
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        check(connection.responseCode in 200..299) { "The server answered ${connection.responseCode} for $url." }
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

fun JSONObject.toCollectionItemSummary() = CollectionItemSummary(
    id = getString("id"),
    title = optString("title"),
    subtitle = optString("subtitle"),
    year = if (isNull("year")) null else optInt("year"),
    addedDate = optString("addedDate"),
    rating = optDouble("rating", 0.0),
    isFavorite = optBoolean("isFavorite"),
    isWatched = optBoolean("isWatched"),
    itemCategory = optString("itemCategory"),
    imageUrl = optString("imageUrl").ifEmpty { null },
    comicSeriesTitle = optString("comicSeriesTitle"),
    issueNumber = optString("issueNumber"),
    gcdIssueId = optString("gcdIssueId"),
)
