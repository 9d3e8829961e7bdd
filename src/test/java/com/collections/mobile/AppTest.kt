/*
 * Robolectric UI tests that drive MainActivity through the Compose test rule. Each test seeds
 * items into the "collection_items" preferences under "items:default", launches the activity, acts
 * on nodes found by text or tag, and checks both the screen and the JSON read back from storage.
 * Tests for remote and lookup behaviour start a Python server from stubs/ on a free port and stop
 * or restart it to provoke failures. After each test, the last scenario and the server process are
 * closed.
 */
package com.collections.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.collections.mobile.data.httpText
import com.collections.mobile.data.objects
import com.collections.mobile.ui.MainActivity
import com.collections.mobile.ui.readLookupScript
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes view.draw paint real pixels, which the screenshot in
 * startsWithTheList needs.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule only finds nodes
     * and waits.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Joins raw JSON objects into one array, so seed(a, b) stores "[a,b]". commit writes
     * synchronously, so the items are present before launch.
     */
    private fun seed(vararg items: String) = context.getSharedPreferences("collection_items", 0).edit()
        .putString("items:default", items.joinToString(",", "[", "]")).commit()

    /**
     * Polls for up to 5 seconds until some node's text matches; with substring set, "refused" also
     * matches longer error text.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the stored array back, defaulting to "[]", which gives an empty list when nothing was
     * saved.
     */
    private fun stored() = JSONArray(context.getSharedPreferences("collection_items", 0).getString("items:default", "[]")).objects()

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Records the scenario so close() can shut it, then blocks until the given text is on screen.
     */
    private fun launch(wait: String) = ActivityScenario.launch(MainActivity::class.java).also { scenario = it; waitFor(wait) }

    /**
     * Binding a ServerSocket to port 0 picks a free port, and closing it right away frees that
     * port for the Python server.
     */
    private val port = java.net.ServerSocket(0).use { it.localPort }
    private val server = "http://127.0.0.1:$port"
    private var process: Process? = null

    /** Starts the stand-in of stubs/ and waits until it answers. */
    private fun startServer() {
        process = ProcessBuilder("python3", "stubs/server.py", "$port").start()
        // Ready means a TCP connect succeeds; it is retried for up to 10 seconds.
        compose.waitUntil(10000) { runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess }
    }

    /**
     * Waiting for the process to exit frees the port before a later startServer; it does nothing
     * if no server was started.
     */
    private fun stopServer() = process?.run { destroy(); waitFor() }

    @After
    fun close() {
        scenario?.close()
        stopServer()
    }

    /** The start: MainActivity shows the list, and its screen goes to target/screen.png. */
    @Test
    fun startsWithTheList() {
        seed("""{"id":"1","title":"Dune","subtitle":"Frank Herbert","year":1965,"addedDate":"2026-01-01"}""")
        val scenario = launch("Dune")
        compose.onNodeWithTag("collection-list").assertExists()
        // The bitmap matches the decor view's size, and drawing the view into it captures the
        // whole window.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun listOpensSelectsFavoursAndRemembersItsView() {
        seed(
            """{"id":"1","title":"Dune","subtitle":"Frank Herbert","addedDate":"2026-01-01"}""",
            """{"id":"2","title":"Emma","addedDate":"2026-02-01"}""",
        )
        val scenario = launch("Dune")
        compose.onNodeWithText("Dune").performClick()
        compose.onNodeWithText("Subtitle: Frank Herbert").assertExists()
        compose.onNodeWithText("Back").performClick()
        // A long click selects the row; the next line checks the selection.
        compose.onNodeWithText("Dune").performTouchInput { longClick() }
        compose.onNodeWithText("Dune").assertIsSelected()
        // The node with the parent restriction picks the favourite button inside the Dune row
        // rather than any other row's.
        compose.onNode(hasText("☆ Favourite") and hasParent(hasText("Dune"))).performClick()
        // Waits until the favourite flag of item 1 has been written to storage.
        compose.waitUntil(5000) { stored().first { it.getString("id") == "1" }.optBoolean("isFavorite") }
        compose.onNodeWithText("Search").performTextInput("emm")
        compose.onNodeWithText("Dune").assertDoesNotExist()
        // After a relaunch, the query "emm" is still in the search field and Dune is still
        // filtered out, so the search persists across launches.
        scenario.close()
        launch("Emma")
        compose.waitForIdle()
        compose.onNodeWithText("emm").assertExists()
        compose.onNodeWithText("Dune").assertDoesNotExist()
    }

    @Test
    fun missingIssuesAddAndMarkBought() {
        // Saga issues 1 and 3 leave issue 2 missing.
        seed(
            """{"id":"1","title":"Saga 1","comicSeriesTitle":"Saga","issueNumber":"1"}""",
            """{"id":"3","title":"Saga 3","comicSeriesTitle":"Saga","issueNumber":"3"}""",
        )
        val scenario = launch("Saga 1")
        compose.onNodeWithText("Missing issues").performClick()
        compose.onNodeWithText("Mark bought").performClick()
        // Relaunching shows that the bought mark on "Saga #2" was persisted.
        scenario.close()
        launch("Saga 1")
        compose.onNodeWithText("Missing issues").performClick()
        compose.onNodeWithText("Saga #2 (bought)").assertExists()
        compose.onNodeWithText("Add").performClick()
        waitFor("No missing issues.")
        // Adding the missing issue stores an item titled "Saga #2" whose first metric is labelled
        // "Number".
        assertEquals("Number", stored().first { it.getString("title") == "Saga #2" }.getJSONArray("metrics").getJSONObject(0).getString("label"))
    }

    @Test
    fun lastDodoItemPageBecomesAComic() {
        val scenario = launch("LastDodo")
        compose.onNodeWithText("LastDodo").performScrollTo().performClick()
        compose.waitForIdle()
        lateinit var webView: WebView
        // Searches the view tree depth first from the decor view for the first WebView.
        scenario.onActivity { activity ->
            fun find(view: android.view.View): WebView? = view as? WebView
                ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            webView = find(activity.window.decorView)!!
        }
        val web = shadowOf(webView)
        val url = "https://www.lastdodo.nl/nl/items/123-saga-1"
        webView.loadUrl(url)
        // The page client callbacks are invoked directly, so the test controls when the item page
        // counts as finished.
        web.webViewClient.onPageStarted(webView, url, null)
        web.webViewClient.onPageFinished(webView, url)
        // Finishing an item page must evaluate exactly the LastDodoMetadata lookup script.
        assertEquals(context.readLookupScript("LastDodoMetadata"), web.lastEvaluatedJavascript)
        // Feeding the script result through the recorded callback should store one item in the
        // Comics category.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("""{"title":"Saga","series":"Saga","number":"1","publisher":"Image","year":"2012"}""")
        waitFor("Saga")
        assertEquals("Comics", stored().single().getString("itemCategory"))
    }

    @Test
    fun remoteModeListsTheServerAndRetriesFailedWrites() {
        startServer()
        // Puts item 7 on the server before the app switches to remote mode.
        httpText("$server/collections/default/items/7", "PUT", JSONObject("""{"id":"7","title":"Solaris"}"""))
        launch("Settings")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Remote server").performClick()
        compose.onNodeWithText("Hostname").performTextInput("127.0.0.1")
        compose.onNodeWithText("Port").performTextReplacement("$port")
        compose.onNodeWithText("Save").performClick()
        waitFor("Solaris")
        // With the server stopped, the favourite write fails and stays queued; after a relaunch
        // the count "1 changes waiting for the server" is shown.
        stopServer()
        compose.onNodeWithText("☆ Favourite").performClick()
        scenario?.close()
        launch("1 changes waiting for the server")
        startServer()
        compose.onNodeWithText("Retry").performClick()
        // After Retry, the server's item list is polled until an item has isFavorite set.
        compose.waitUntil(5000) { JSONArray(httpText("$server/collections/default/items")).objects().any { it.optBoolean("isFavorite") } }
    }

    @Test
    fun movieLookupAddsTheChosenTitleOrShowsWhyNot() {
        // The system property points movie lookups at the local server.
        System.setProperty("collections.imdb.url", server)
        startServer()
        launch("Movie lookup")
        compose.onNodeWithText("Movie lookup").performScrollTo().performClick()
        compose.onNodeWithText("Title").performTextInput("harbour")
        compose.onNodeWithText("Search").performClick()
        waitFor("The Harbour Light")
        compose.onNodeWithText("Harbour Nights").assertDoesNotExist()
        // With the server stopped, choosing a result shows an error containing "refused"; after a
        // restart the same choice succeeds.
        stopServer()
        compose.onNodeWithText("The Harbour Light").performClick()
        waitFor("refused", substring = true)
        startServer()
        compose.onNodeWithText("The Harbour Light").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasTestTag("collection-list")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.waitUntil(5000) { stored().isNotEmpty() }
        // The stored movie's second metric is labelled "Rating".
        assertEquals("Rating", stored().single().getJSONArray("metrics").getJSONObject(1).getString("label"))
    }
}
