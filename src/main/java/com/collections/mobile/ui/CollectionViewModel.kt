package com.collections.mobile.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.collections.mobile.data.AppearanceSettings
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.data.CollectionRepository
import com.collections.mobile.data.CollectionSummary
import com.collections.mobile.data.ImdbLookup
import com.collections.mobile.data.ImdbSearchResult
import com.collections.mobile.data.objects
import com.collections.mobile.data.ServerSettings
import com.collections.mobile.data.SettingsStore
import com.collections.mobile.data.StorageMode
import com.collections.mobile.data.toCollectionItemSummary
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

data class CollectionUiState(
    val storageMode: StorageMode,
    val server: ServerSettings,
    val appearance: AppearanceSettings,
    val collections: List<CollectionSummary> = emptyList(),
    val selectedCollection: CollectionSummary? = null,
    val items: List<CollectionItemSummary> = emptyList(),
    val selectedItemId: String? = null,
    val pendingSyncCount: Int = 0,
    val boughtIssues: Set<String> = emptySet(),
    val status: String = "",
)

class CollectionViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsStore(application)
    private val issuePreferences = application.getSharedPreferences("comic_issues", Context.MODE_PRIVATE)
    private lateinit var repository: CollectionRepository
    private var records: List<JSONObject> = emptyList()

    var state by mutableStateOf(CollectionUiState(settings.loadStorageMode(), settings.load(), settings.loadAppearance()))
        private set

    init {
        reload()
    }

    /** Reads the settings again, then the collections and items of the storage mode. */
    fun reload() {
        val mode = settings.loadStorageMode()
        val server = settings.load()
        repository = CollectionRepository(getApplication(), mode, server)
        state = CollectionUiState(
            mode,
            server,
            settings.loadAppearance(),
            pendingSyncCount = repository.pending().size,
            boughtIssues = issuePreferences.getStringSet(KEY_BOUGHT, emptySet()).orEmpty(),
        )
        launchReporting {
            val collections = withContext(Dispatchers.IO) { repository.collections() }
            state = state.copy(collections = collections)
            selectCollection(collections.first())
        }
    }

    fun selectCollection(collection: CollectionSummary) = launchReporting {
        records = withContext(Dispatchers.IO) { repository.items(collection.id) }
        state = state.copy(selectedCollection = collection, items = records.map { it.toCollectionItemSummary() }, status = "")
    }

    fun selectItem(item: CollectionItemSummary) {
        state = state.copy(selectedItemId = item.id)
    }

    /** The label and value pairs that createCollectionItem kept with the item. */
    fun metrics(itemId: String): List<Pair<String, String>> =
        records.firstOrNull { it.getString("id") == itemId }?.optJSONArray("metrics").objects()
            .map { it.getString("label") to it.getString("value") }

    fun toggleFavorite(item: CollectionItemSummary) {
        val record = records.firstOrNull { it.getString("id") == item.id } ?: return
        write(JSONObject(record.toString()).put("isFavorite", !item.isFavorite))
    }

    fun createCollectionItem(
        title: String,
        subtitle: String,
        category: String,
        metricOneLabel: String,
        metricOneValue: String,
        metricTwoLabel: String,
        metricTwoValue: String,
        metricThreeLabel: String,
        metricThreeValue: String,
    ) {
        val metrics = JSONArray()
        listOf(metricOneLabel to metricOneValue, metricTwoLabel to metricTwoValue, metricThreeLabel to metricThreeValue)
            .filter { it.second.isNotBlank() }
            .forEach { (label, value) -> metrics.put(JSONObject().put("label", label).put("value", value)) }
        write(
            JSONObject().put("id", UUID.randomUUID().toString()).put("title", title).put("subtitle", subtitle)
                .put("itemCategory", category).put("addedDate", Instant.now().toString()).put("metrics", metrics),
        )
    }

    fun toggleComicIssueBought(issue: MissingComicIssueListItem) {
        val bought = state.boughtIssues.let { if (issue.title in it) it - issue.title else it + issue.title }
        issuePreferences.edit { putStringSet(KEY_BOUGHT, bought) }
        state = state.copy(boughtIssues = bought)
    }

    /** Sends the pending writes; when none is left, the list is read again from the server. */
    fun retryPendingSync() = launchReporting {
        val left = withContext(Dispatchers.IO) { repository.retryPending() }
        state = state.copy(pendingSyncCount = left)
        if (left == 0) reload()
    }

    suspend fun searchImdb(query: String, isSeries: Boolean): List<ImdbSearchResult> =
        withContext(Dispatchers.IO) { ImdbLookup.search(query, isSeries) }

    suspend fun loadImdbDetails(result: ImdbSearchResult): ImdbSearchResult =
        withContext(Dispatchers.IO) { ImdbLookup.details(result) }

    /** Shows the change at once, then saves it; a remote write that fails is counted as pending. */
    private fun write(item: JSONObject) {
        val collection = state.selectedCollection ?: return
        records = records.filter { it.getString("id") != item.getString("id") } + item
        state = state.copy(items = records.map { it.toCollectionItemSummary() })
        launchReporting {
            val pending = withContext(Dispatchers.IO) {
                repository.save(collection.id, item)
                repository.pending().size
            }
            state = state.copy(pendingSyncCount = pending)
        }
    }

    private fun launchReporting(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (error: Exception) {
            state = state.copy(status = error.message ?: error.toString())
        }
    }

    private companion object {
        const val KEY_BOUGHT = "bought"
    }
}
