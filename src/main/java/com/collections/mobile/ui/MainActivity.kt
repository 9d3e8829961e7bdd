package com.collections.mobile.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.collections.mobile.data.CollectionItemSummary
import com.collections.mobile.ui.theme.CollectionTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CollectionApp(viewModel { CollectionViewModel(application) }) }
    }
}

/** Shows the collection list, or the screen that it opened. */
@Composable
fun CollectionApp(viewModel: CollectionViewModel) {
    val screen = rememberSaveable { mutableStateOf("list") }
    val opened = remember { mutableStateOf<Pair<CollectionItemSummary, List<CollectionItemSummary>>?>(null) }
    val onItemClick = { item: CollectionItemSummary, items: List<CollectionItemSummary> ->
        opened.value = item to items
        screen.value = "item"
    }
    val back = { screen.value = "list" }
    CollectionTheme(viewModel.state.appearance) {
        Surface(Modifier.fillMaxSize()) {
            val item = opened.value
            when {
                screen.value == "item" && item != null -> CollectionItemScreen(viewModel, item.first, item.second, onItemClick, back)
                screen.value == "settings" -> SettingsScreen(viewModel, back)
                screen.value == "missing" -> MissingIssuesScreen(viewModel, back)
                screen.value == "movies" -> MovieLookupScreen(viewModel, back)
                screen.value == "lastdodo" -> LastDodoScreen(viewModel, back)
                else -> CollectionListScreen(viewModel, onItemClick) { screen.value = it }
            }
        }
    }
}
