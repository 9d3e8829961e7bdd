package com.collections.mobile.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.collections.mobile.data.ComicMetadata
import com.collections.mobile.data.ImdbSearchResult
import com.collections.mobile.data.SettingsStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun isImdbLookupLoading(isLoadingDetails: MutableState<Boolean>): Boolean = isLoadingDetails.value

/** Loads the tapped result's details, then hands them to onSelected; a failure shows in status. */
class ImdbResultClickAction(
    private val coroutineScope: CoroutineScope,
    private val onSelected: (ImdbSearchResult) -> Unit,
    private val isLoadingDetails: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val viewModel: CollectionViewModel,
    private val result: ImdbSearchResult,
    private val isSeries: Boolean,
) : () -> Unit {
    override fun invoke() {
        isLoadingDetails.value = true
        status.value = "Loading ${if (isSeries) "series" else "movie"} details of ${result.title}\u2026"
        coroutineScope.launch {
            try {
                onSelected(viewModel.loadImdbDetails(result))
                status.value = ""
            } catch (error: Exception) {
                status.value = error.message ?: "Could not load ${result.title}."
            } finally {
                isLoadingDetails.value = false
            }
        }
    }
}

fun ImdbResultDetailsContent(result: ImdbSearchResult, viewModel: CollectionViewModel, providerName: String): @Composable () -> Unit = {
    Column(Modifier.padding(12.dp)) {
        Text(result.title)
        Text(listOfNotNull(result.year?.toString(), result.subtitle.ifBlank { null }, providerName).joinToString(" · "))
    }
}

@Composable
fun MovieLookupScreen(viewModel: CollectionViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val providerName = remember { SettingsStore(context).loadMovieLookupSettings().provider.name }
    val query = remember { mutableStateOf("") }
    val isSeries = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf(emptyList<ImdbSearchResult>()) }
    val isLoadingDetails = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val onSelected = { result: ImdbSearchResult ->
        viewModel.createCollectionItem(
            result.title, result.subtitle, if (isSeries.value) "Series" else "Movies",
            "Year", result.year?.toString().orEmpty(), "Rating", result.rating?.toString().orEmpty(), "Genre", result.genre,
        )
        onBack()
    }
    Column(Modifier.padding(8.dp)) {
        TextButton(onBack) { Text("Back") }
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            LabeledSwitch("Series", isSeries)
            Button({
                status.value = "Searching\u2026"
                scope.launch {
                    status.value = try {
                        results.value = viewModel.searchImdb(query.value, isSeries.value)
                        "${results.value.size} results"
                    } catch (error: Exception) {
                        error.message ?: "Search failed."
                    }
                }
            }, Modifier.padding(start = 16.dp)) { Text("Search") }
        }
        Text(status.value)
        val items = results.value
        val content = ImdbLookupItemContent(items, scope, viewModel, isSeries.value, onSelected, isLoadingDetails, status, providerName)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                items.size,
                key = ImdbLookupItemKey({ (it as ImdbSearchResult).id }, items),
                contentType = ImdbLookupContentType({ null }, items),
            ) { index -> content(this, index) }
        }
    }
}

fun Context.readLookupScript(name: String): String = assets.open("$name.js").bufferedReader().use { it.readText() }

/** Reads the script's object as evaluateJavascript hands it back; an answer without a title throws. */
fun String.parseLastDodoMetadata(): ComicMetadata {
    val json = runCatching { JSONObject(this) }.getOrNull()
    val title = json?.optString("title").orEmpty().trim()
    require(json != null && title.isNotEmpty()) { "No comic title found on this LastDodo page." }
    return ComicMetadata(
        title, json.optString("series"), json.optString("number"), json.optString("publisher"),
        json.optString("year"), json.optString("cover"),
    )
}

@Composable
fun LastDodoScreen(viewModel: CollectionViewModel, onBack: () -> Unit) {
    val isLoading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("Search LastDodo and open a comic.") }
    val extracting = remember { Ref.BooleanRef() }
    val onSelected = { comic: ComicMetadata ->
        viewModel.createCollectionItem(
            comic.title, listOf(comic.series, if (comic.number.isBlank()) "" else "Issue ${comic.number}")
                .filter { it.isNotBlank() }.joinToString(" - "), "Comics",
            "Number", comic.number, "Publisher", comic.publisher, "Date", comic.year,
        )
        onBack()
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("Back") }
            Text(if (isLoading.value) "\u23F3 ${status.value}" else status.value)
        }
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = LastDodoPageClient(isLoading, status, extracting, context, onSelected)
                    loadUrl("https://www.lastdodo.nl/nl/search")
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = WebViewDestroyAction,
        )
    }
}
