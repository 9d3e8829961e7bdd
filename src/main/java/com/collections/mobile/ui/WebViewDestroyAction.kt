/*
 * Callback that destroys the WebView it is given.
 */
package com.collections.mobile.ui

import android.webkit.WebView

object WebViewDestroyAction : (WebView) -> Unit {
    override fun invoke(webView: WebView) {
        webView.destroy()
    }
}
