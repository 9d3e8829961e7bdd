/*
 * Renders one row of a lookup result list as a rounded white card with a one-dp border. The card's
 * body comes from ImdbResultDetailsContent. A click builds an ImdbResultClickAction from the
 * shared loading and status states, the view model, the series flag and this row's result. Clicks
 * are disabled while isImdbLookupLoading reports loading for isLoadingDetails.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.collections.mobile.data.ImdbSearchResult
import com.collections.mobile.ui.theme.collectionLine
import kotlinx.coroutines.CoroutineScope

class ImdbLookupItemContent(
    private val items: List<Any>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: CollectionViewModel,
    private val isSeries: Boolean,
    private val onSelected: (ImdbSearchResult) -> Unit,
    private val isLoadingDetails: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val providerName: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every item must be an ImdbSearchResult, or this cast throws a ClassCastException.
        val result = items[index] as ImdbSearchResult
        // The clip comes before clickable, so the click indication stays inside the rounded
        // corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    enabled = !isImdbLookupLoading(isLoadingDetails),
                    onClick = ImdbResultClickAction(
                        coroutineScope,
                        onSelected,
                        isLoadingDetails,
                        status,
                        viewModel,
                        result,
                        isSeries,
                    ),
                ),
            color = Color.White,
            border = BorderStroke(1.dp, collectionLine),
        ) {
            // A new ImdbResultDetailsContent is built and invoked on each composition.
            ImdbResultDetailsContent(result, viewModel, providerName)()
        }
    }
}
