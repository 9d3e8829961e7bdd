/*
 * Robolectric tests of SettingsStore against the raw "collection_service" preferences, of
 * SharingProfile validation and phone naming, and of the list filter, the missing-issue finder and
 * the LastDodo helpers. Settings tests write raw values straight into the preferences, then check
 * what the store loads or leaves behind after a save. The remaining tests call the helpers on
 * small hand-built inputs.
 */
package com.collections.mobile

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.collections.mobile.data.*
import com.collections.mobile.ui.LastDodoPageClient
import com.collections.mobile.ui.filterCollectionItems
import com.collections.mobile.ui.missingComicIssues
import com.collections.mobile.ui.parseLastDodoMetadata
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Raw edits through preferences only reach the store if both use this file, which these tests
     * depend on.
     */
    private val preferences = context.getSharedPreferences("collection_service", 0)
    private val store = SettingsStore(context)

    @Test
    fun settingsFallBackOnUnknownNamesAndClampSizes() {
        preferences.edit().putString("storage_mode", "CLOUD").putString("comic_lookup_provider", "OLD")
            .putString("list_view_mode", "GRID").putInt("appearance_body_size", 30).putInt("appearance_title_size", 5)
            .putString("book_lookup_language", "xx").putString("movie_lookup_provider", "TVDB").commit()
        // Unknown enum names fall back to defaults, "xx" becomes "dut", a body size of 30 is
        // lowered to 24 and a title size of 5 is raised to 20.
        val appearance = store.loadAppearance()
        assertEquals(
            listOf(StorageMode.LOCAL, ComicLookupProvider.GCD, MovieLookupProvider.IMDB, "dut", 24, 20, CollectionListViewMode.NORMAL),
            listOf(store.loadStorageMode(), store.loadGcdSettings().provider, store.loadMovieLookupSettings().provider,
                store.loadBookLanguage(), appearance.bodySize, appearance.titleSize, appearance.listViewMode),
        )
        // The API key is saved trimmed.
        store.saveMovieLookupSettings(MovieLookupSettings(MovieLookupProvider.IMDB, " key ", " 12 "))
        assertEquals("key", store.loadMovieLookupSettings().apiKey)
    }

    @Test
    fun kodiPlayersFallBackToTheLegacyKeys() {
        // Unparseable kodi_players JSON makes the loader build one player from the legacy
        // hostname, with the id "living-room" and port 8080.
        preferences.edit().putString("kodi_players", "not json").putString("kodi_hostname", "tv").commit()
        assertEquals(listOf(KodiRemotePlayer("living-room", "Living room", "tv", 8080, "", "")), store.loadKodiSettings().players)
        val player = KodiRemotePlayer("den", "Den", "box", 9090, "u", "p")
        store.saveKodiSettings(KodiSettings(KodiDatabaseSettings("db", "", ""), listOf(player)))
        assertEquals(listOf(player), store.loadKodiSettings().players)
        // A valid empty array with a blank legacy hostname yields no players.
        preferences.edit().putString("kodi_players", "[]").putString("kodi_hostname", " ").commit()
        assertEquals(emptyList<KodiRemotePlayer>(), store.loadKodiSettings().players)
    }

    @Test
    fun savingGcdSettingsDropsUsernameAndPassword() {
        preferences.edit().putString("gcd_username", "u").putString("gcd_password", "p").commit()
        store.saveGcdSettings(GcdSettings("cookie", ComicLookupProvider.GCD))
        // After the save, only the cookie and provider keys remain in the file, so the username
        // and password are removed.
        assertEquals(setOf("gcd_session_cookie", "comic_lookup_provider"), preferences.all.keys)
    }

    @Test
    fun sharingProfileValidatesAndRoundTrips() {
        // Rejected profiles are a 61-character name, a name with a newline, a picture that is not
        // base64 and an empty picture.
        for (bad in listOf(SharingProfile("x".repeat(61)), SharingProfile("a\nb"), SharingProfile("a", "%%%"), SharingProfile("a", ""))) {
            assertThrows(IllegalArgumentException::class.java) { bad.toJson() }
        }
        // The name is trimmed and the base64 picture survives the round trip; a missing name
        // throws JSONException.
        assertEquals(SharingProfile("Ann", "AQID"), SharingProfile.fromJson(SharingProfile(" Ann ", "AQID").toJson()))
        assertNull(SharingProfile.fromJson(JSONObject("""{"name":"A","pictureBase64":null}""")).pictureBase64)
        assertThrows(JSONException::class.java) { SharingProfile.fromJson(JSONObject()) }
    }

    @Test
    fun sharingPhoneNameFallsBackAndKeepsTheUtf8Budget() {
        // A blank name falls back to the device name, and both blank fall back to "Collections",
        // joined to the suffix with " · ".
        assertEquals("Pixel · 1", sharingPhoneName(SharingProfile(" "), "Pixel", "1"))
        assertEquals("Collections · 1", sharingPhoneName(SharingProfile(), "", "1"))
        // The name is cut to 100 UTF-8 bytes without splitting a character: 50 é use 100 bytes,
        // and "a" plus 24 emoji use 97, since a 25th emoji would reach 101.
        assertEquals("é".repeat(50) + " · x", sharingPhoneName(SharingProfile("é".repeat(60)), "", "x"))
        assertEquals("a" + "😀".repeat(24) + " · x", sharingPhoneName(SharingProfile("a" + "😀".repeat(30)), "", "x"))
    }

    /**
     * Only the id, title, year, added date, favourite flag and category vary; the other summary
     * fields are blank, zero, false or null.
     */
    private fun item(id: String, title: String, added: String, year: Int? = null, category: String = "", favorite: Boolean = false) =
        CollectionItemSummary(id, title, "", year, added, 0.0, favorite, false, category, null)

    @Test
    fun listFiltersAndSorts() {
        // Added dates "2", "3" and "1" make the default newest-first order 2, 1, 3; the A–Z sort
        // ignores case; the year sort puts 1990 before 2001 and item 2, which has no year, last.
        val items = listOf(item("1", "beta", "2", 2001, "Books", true), item("2", "Alpha", "3"), item("3", "gamma", "1", 1990, "Books"))
        fun ids(view: CollectionListViewState) = filterCollectionItems(items, view).map { it.id }
        assertEquals(listOf("2", "1", "3"), ids(CollectionListViewState(sort = "AZ")))
        assertEquals(listOf("3", "1", "2"), ids(CollectionListViewState(sort = "ZA")))
        assertEquals(listOf("3", "1", "2"), ids(CollectionListViewState(sort = "OLDEST")))
        assertEquals(listOf("2", "1", "3"), ids(CollectionListViewState()))
        assertEquals(listOf("3", "1", "2"), ids(CollectionListViewState(sort = "YEAR")))
        assertEquals(listOf("1", "3"), ids(CollectionListViewState(category = "Books")))
        // " ETA" matches "beta" ignoring case and the leading space, and favouritesOnly keeps only
        // item 1.
        assertEquals(listOf("1"), ids(CollectionListViewState(query = " ETA", favoritesOnly = true)))
    }

    @Test
    fun missingIssuesSkipOtherNumbersAndOwnedTitles() {
        fun comic(id: String, series: String, number: String) = item(id, "$series $number", id).copy(comicSeriesTitle = series, issueNumber = number)
        val items = listOf(comic("1", "Saga", "1"), comic("2", "Saga", "4"), comic("3", "Saga", "x"), comic("4", "Bone", " 2 "), item("5", "Saga #2", "5"))
        // Saga 1 and 4 leave 2 and 3 missing, but an owned "Saga #2" title drops 2 and the
        // non-numeric "x" is ignored; Bone " 2 " is trimmed, giving "Bone #1", which is marked
        // bought because it is in the set.
        assertEquals(listOf("Saga #3" to false, "Bone #1" to true), missingComicIssues(items, setOf("Bone #1")).map { it.title to it.bought })
    }

    @Test
    fun lastDodoReadsOnlyItemPagesWithATitle() {
        // Metadata is accepted only with a title, which is trimmed; the JSON "null" and an object
        // without a title are rejected.
        assertEquals("Saga", """{"title":" Saga ","number":"1"}""".parseLastDodoMetadata().title)
        assertThrows(IllegalArgumentException::class.java) { "null".parseLastDodoMetadata() }
        assertThrows(IllegalArgumentException::class.java) { """{"series":"Saga"}""".parseLastDodoMetadata() }
        val status = mutableStateOf("")
        val webView = WebView(context)
        // A search URL is not an item page, so the client only sets a hint in the status and
        // evaluates no script.
        LastDodoPageClient(mutableStateOf(true), status, Ref.BooleanRef(), context) {}.onPageFinished(webView, "https://www.lastdodo.nl/nl/search?q=saga")
        assertEquals("Tap a comic in the LastDodo search results.", status.value)
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
    }
}
