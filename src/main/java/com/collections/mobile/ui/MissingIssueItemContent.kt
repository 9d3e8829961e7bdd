/*
 * Renders one missing comic issue row whose action creates a Comics collection item from that
 * issue through the view model. The create callback is remembered per view model and issue.
 */
package com.collections.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MissingIssueItemContent(
    private val items: List<MissingComicIssueListItem>,
    private val viewModel: CollectionViewModel
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val issue = items[index]
        val onCreateMissingIssue: () -> Unit = remember(viewModel, issue) {
            {
                // The subtitle joins a non-blank series title and "Issue <number>" with " - ", so
                // series Saga with number 12 gives "Saga - Issue 12", and a blank series with a
                // null number gives an empty string. The date joins cover date and year with a
                // space and skips nulls, so an issue with only a year gives just the year.
                viewModel.createCollectionItem(
                    title = issue.title,
                    subtitle = listOfNotNull(issue.seriesTitle.takeIf { value -> value.isNotBlank() }, issue.number?.let { number -> "Issue $number" })
                        .joinToString(" - "),
                    category = "Comics",
                    metricOneLabel = "Number",
                    metricOneValue = issue.number.orEmpty(),
                    metricTwoLabel = "Publisher",
                    metricTwoValue = issue.publisher.orEmpty(),
                    metricThreeLabel = "Date",
                    metricThreeValue = listOfNotNull(issue.coverDate, issue.year).joinToString(" ").trim()
                )
            }
        }
        MissingComicIssueRow(
            issue = issue,
            onCreateMissingIssue = onCreateMissingIssue
        )
    }
}
