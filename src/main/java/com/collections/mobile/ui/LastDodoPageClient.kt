/*
 * Watches a WebView browsing LastDodo and shows a loading status whenever a page starts. When a
 * page finishes, its path is checked for an item detail page. On such a page it runs a lookup
 * script, parses the result into ComicMetadata and hands it to onSelected. On failure it clears
 * the flags and shows the error. The shared extracting flag stops a later finished page from
 * starting another extraction while one is pending or has succeeded.
 */
package com.collections.mobile.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.collections.mobile.data.ComicMetadata

import kotlin.jvm.internal.Ref

class LastDodoPageClient(
    private val isLoading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val extracting: Ref.BooleanRef,
    private val context: Context,
    private val onSelected: (ComicMetadata) -> Unit
) : WebViewClient() {
    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        isLoading.value = true
        status.value = "Loading LastDodo\u2026"
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        // A null or unparsable URL gives an empty path, which fails the check below;
        // /en/items/123-title passes it, while /search does not.
        val path = runCatching { Uri.parse(url.orEmpty()).path.orEmpty() }.getOrDefault("")
        // Only item detail pages (optionally language-prefixed) carry comic metadata
        if (!Regex("^/(?:[a-z]{2}/)?items/\\d+-", RegexOption.IGNORE_CASE).containsMatchIn(path)) {
            status.value = "Tap a comic in the LastDodo search results."
            return
        }
        if (extracting.element || view == null) return
        extracting.element = true
        isLoading.value = true
        status.value = "Reading comic details and cover\u2026"
        // Only the failure branch resets extracting, so after a success later item pages skip
        // extraction.
        view.evaluateJavascript(context.readLookupScript("LastDodoMetadata")) { result ->
            runCatching { result.parseLastDodoMetadata() }
                .onSuccess(onSelected)
                .onFailure { error ->
                    extracting.element = false
                    isLoading.value = false
                    status.value = error.message ?: "Could not read this LastDodo item."
                }
        }
    }
}
