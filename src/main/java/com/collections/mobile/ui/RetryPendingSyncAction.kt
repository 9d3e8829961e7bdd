/*
 * A click callback that asks the view model to retry pending sync.
 */
package com.collections.mobile.ui

class RetryPendingSyncAction(
    private val viewModel: CollectionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryPendingSync()
    }
}
