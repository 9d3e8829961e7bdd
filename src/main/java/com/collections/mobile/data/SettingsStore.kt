/*
 * Persists the app's server, lookup, storage, appearance and Kodi settings in one private
 * SharedPreferences file and rebuilds typed settings objects from it. Each load method reads its
 * keys with fallback defaults: enum names that no longer match a constant fall back to a fixed
 * default through runCatching, and appearance sizes are clamped into ranges. Each save method
 * writes its keys inside a single edit block, so they are applied together. Kodi players are
 * stored as one JSON array string, and loading falls back to older single-player keys only when
 * that string is absent or cannot be parsed.
 */
package com.collections.mobile.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

class SettingsStore(context: Context) {
    /**
     * Every method reads and writes this one file, so renaming "collection_service" would leave
     * all previously saved values unreachable.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("collection_service", Context.MODE_PRIVATE)

    /**
     * Missing keys give an empty hostname and port 5081; orEmpty covers the nullable String that
     * getString returns.
     */
    fun load(): ServerSettings {
        return ServerSettings(
            hostname = preferences.getString(KEY_HOSTNAME, DEFAULT_HOSTNAME).orEmpty(),
            port = preferences.getInt(KEY_PORT, DEFAULT_PORT),
        )
    }

    fun save(settings: ServerSettings) {
        preferences.edit {
            putString(KEY_HOSTNAME, settings.hostname)
            putInt(KEY_PORT, settings.port)
        }
    }

    /**
     * A stored provider name with no matching ComicLookupProvider constant makes valueOf throw,
     * and runCatching turns that into GCD, so a stored "XYZ" loads as GCD.
     */
    fun loadGcdSettings(): GcdSettings =
        GcdSettings(
            sessionCookie = preferences.getString(KEY_GCD_SESSION_COOKIE, "").orEmpty(),
            provider = runCatching {
                ComicLookupProvider.valueOf(
                    preferences.getString(KEY_COMIC_LOOKUP_PROVIDER, ComicLookupProvider.GCD.name)
                        ?: ComicLookupProvider.GCD.name,
                )
            }.getOrDefault(ComicLookupProvider.GCD),
        )

    /**
     * Besides writing the cookie and provider, this deletes the gcd_username and gcd_password
     * keys, so only the session cookie remains stored for this provider.
     */
    fun saveGcdSettings(settings: GcdSettings) {
        preferences.edit {
            putString(KEY_GCD_SESSION_COOKIE, settings.sessionCookie)
            putString(KEY_COMIC_LOOKUP_PROVIDER, settings.provider.name)
            remove(KEY_GCD_USERNAME)
            remove(KEY_GCD_PASSWORD)
        }
    }

    /**
     * A missing or unrecognised stored mode name loads as LOCAL.
     */
    fun loadStorageMode(): StorageMode =
        runCatching {
            StorageMode.valueOf(
                preferences.getString(KEY_STORAGE_MODE, StorageMode.LOCAL.name) ?: StorageMode.LOCAL.name,
            )
        }.getOrDefault(StorageMode.LOCAL)

    fun saveStorageMode(mode: StorageMode) {
        preferences.edit { putString(KEY_STORAGE_MODE, mode.name) }
    }

    /**
     * The stored code, or "dut" when none is saved, goes through BookLookupLanguages.resolve,
     * which saveBookLanguage also applies before writing.
     */
    fun loadBookLanguage(): String =
        BookLookupLanguages.resolve(preferences.getString(KEY_BOOK_LOOKUP_LANGUAGE, "dut")).code

    /**
     * These keys are inline strings and must match the ones in saveMovieLookupSettings. An unknown
     * provider name loads as IMDB, and withDefaultApiKey("") is applied to the assembled object
     * before it is returned.
     */
    fun loadMovieLookupSettings(): MovieLookupSettings =
        MovieLookupSettings(
            provider = runCatching {
                MovieLookupProvider.valueOf(
                    preferences.getString("movie_lookup_provider", MovieLookupProvider.IMDB.name).orEmpty(),
                )
            }.getOrDefault(MovieLookupProvider.IMDB),
            apiKey = preferences.getString("tvdb_api_key", "").orEmpty(),
            subscriberPin = preferences.getString("tvdb_subscriber_pin", "").orEmpty(),
        ).withDefaultApiKey("")

    /**
     * The API key and PIN are trimmed before storing, so surrounding whitespace is never saved;
     * the loader does not trim again.
     */
    fun saveMovieLookupSettings(settings: MovieLookupSettings) {
        preferences.edit {
            putString("movie_lookup_provider", settings.provider.name)
            putString("tvdb_api_key", settings.apiKey.trim())
            putString("tvdb_subscriber_pin", settings.subscriberPin.trim())
        }
    }

    fun saveBookLanguage(code: String) {
        preferences.edit { putString(KEY_BOOK_LOOKUP_LANGUAGE, BookLookupLanguages.resolve(code).code) }
    }

    /**
     * Sizes are clamped on load as well as on save, so a value written outside these ranges cannot
     * reach the UI. For example, a stored body size of 30 loads as 24 and 8 loads as 10. The
     * defaults 14, 28, 18 and 16 already lie inside their ranges.
     */
    fun loadAppearance(): AppearanceSettings =
        AppearanceSettings(
            font = runCatching {
                AndroidFontChoice.valueOf(
                    preferences.getString(KEY_APPEARANCE_FONT, AndroidFontChoice.SYSTEM_SANS.name)
                        ?: AndroidFontChoice.SYSTEM_SANS.name,
                )
            }.getOrDefault(AndroidFontChoice.SYSTEM_SANS),
            bodySize = preferences.getInt(KEY_APPEARANCE_BODY_SIZE, 14).coerceIn(10, 24),
            titleSize = preferences.getInt(KEY_APPEARANCE_TITLE_SIZE, 28).coerceIn(20, 44),
            headerSize = preferences.getInt(KEY_APPEARANCE_HEADER_SIZE, 18).coerceIn(14, 32),
            menuSize = preferences.getInt(KEY_APPEARANCE_MENU_SIZE, 16).coerceIn(11, 24),
            listViewMode = runCatching {
                CollectionListViewMode.valueOf(
                    preferences.getString(KEY_LIST_VIEW_MODE, CollectionListViewMode.NORMAL.name)
                        ?: CollectionListViewMode.NORMAL.name,
                )
            }.getOrDefault(CollectionListViewMode.NORMAL),
        )

    /**
     * These ranges must stay identical to the ones in loadAppearance, or a value saved here could
     * be changed again when it is read back.
     */
    fun saveAppearance(settings: AppearanceSettings) {
        preferences.edit {
            putString(KEY_APPEARANCE_FONT, settings.font.name)
            putInt(KEY_APPEARANCE_BODY_SIZE, settings.bodySize.coerceIn(10, 24))
            putInt(KEY_APPEARANCE_TITLE_SIZE, settings.titleSize.coerceIn(20, 44))
            putInt(KEY_APPEARANCE_HEADER_SIZE, settings.headerSize.coerceIn(14, 32))
            putInt(KEY_APPEARANCE_MENU_SIZE, settings.menuSize.coerceIn(11, 24))
            putString(KEY_LIST_VIEW_MODE, settings.listViewMode.name)
        }
    }

    /**
     * Database fields default to empty strings. Players come from the JSON list when it exists and
     * parses; otherwise one player is built from the legacy keys.
     */
    fun loadKodiSettings(): KodiSettings {
        val database = KodiDatabaseSettings(
            hostname = preferences.getString(KEY_KODI_DB_HOSTNAME, DEFAULT_KODI_DB_HOSTNAME).orEmpty(),
            username = preferences.getString(KEY_KODI_DB_USERNAME, DEFAULT_KODI_DB_USERNAME).orEmpty(),
            password = preferences.getString(KEY_KODI_DB_PASSWORD, DEFAULT_KODI_DB_PASSWORD).orEmpty(),
        )
        // Malformed JSON parses to null, which is treated like no saved players and falls
        // through to the legacy keys.
        val savedPlayers = preferences.getString(KEY_KODI_PLAYERS, null)?.let { value ->
            parsePlayers(value)
        }
        // A saved empty array means every player was removed, so it does not fall through.
        if (savedPlayers != null) {
            return KodiSettings(database, savedPlayers)
        }
        // Fall back to the single-player keys used before the player list existed.
        val legacyHostname = preferences.getString(KEY_LEGACY_KODI_HOSTNAME, DEFAULT_KODI_HOSTNAME).orEmpty()
        // The legacy player always gets the fixed id "living-room". It is dropped when its
        // hostname is blank, so with no legacy hostname saved the result is an empty list rather
        // than one unusable entry.
        val legacyPlayers = listOf(
            KodiRemotePlayer(
                id = "living-room",
                name = "Living room",
                hostname = legacyHostname,
                port = preferences.getInt(KEY_LEGACY_KODI_PORT, DEFAULT_KODI_PORT),
                username = preferences.getString(KEY_LEGACY_KODI_USERNAME, DEFAULT_KODI_USERNAME).orEmpty(),
                password = preferences.getString(KEY_LEGACY_KODI_PASSWORD, DEFAULT_KODI_PASSWORD).orEmpty(),
            ),
        ).filter { it.hostname.isNotBlank() }
        return KodiSettings(database, legacyPlayers)
    }

    /**
     * Each player is written with the six field names that parsePlayers reads. Renaming one on
     * only one side would make every item fail parsing, and loading would then silently fall back
     * to the legacy keys.
     */
    fun saveKodiSettings(settings: KodiSettings) {
        val array = JSONArray()
        settings.players.forEach { player ->
            array.put(
                JSONObject()
                    .put("id", player.id)
                    .put("name", player.name)
                    .put("hostname", player.hostname)
                    .put("port", player.port)
                    .put("username", player.username)
                    .put("password", player.password),
            )
        }
        preferences.edit {
            putString(KEY_KODI_DB_HOSTNAME, settings.database.hostname)
            putString(KEY_KODI_DB_USERNAME, settings.database.username)
            putString(KEY_KODI_DB_PASSWORD, settings.database.password)
            // Legacy single-player keys are left in place; they are read only while this list is
            // missing or unreadable.
            putString(KEY_KODI_PLAYERS, array.toString())
        }
    }

    /**
     * Returns null when the text is not a JSON array or when any item lacks id, name or hostname,
     * because getString throws. One bad entry therefore discards the whole list. A missing port
     * becomes 8080, and a missing username or password becomes an empty string through optString.
     */
    private fun parsePlayers(value: String): List<KodiRemotePlayer>? =
        runCatching {
            val array = JSONArray(value)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        KodiRemotePlayer(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            hostname = item.getString("hostname"),
                            port = item.optInt("port", DEFAULT_KODI_PORT),
                            username = item.optString("username"),
                            password = item.optString("password"),
                        ),
                    )
                }
            }
        }.getOrNull()

    /**
     * The legacy Kodi keys are only read by this class and never written, so they keep whatever
     * value they last held.
     */
    private companion object {
        const val KEY_HOSTNAME = "hostname"
        const val KEY_PORT = "port"
        const val KEY_GCD_SESSION_COOKIE = "gcd_session_cookie"
        const val KEY_BOOK_LOOKUP_LANGUAGE = "book_lookup_language"
        const val KEY_GCD_USERNAME = "gcd_username"
        const val KEY_GCD_PASSWORD = "gcd_password"
        const val KEY_COMIC_LOOKUP_PROVIDER = "comic_lookup_provider"
        const val KEY_STORAGE_MODE = "storage_mode"
        const val KEY_APPEARANCE_FONT = "appearance_font"
        const val KEY_APPEARANCE_BODY_SIZE = "appearance_body_size"
        const val KEY_APPEARANCE_TITLE_SIZE = "appearance_title_size"
        const val KEY_APPEARANCE_HEADER_SIZE = "appearance_header_size"
        const val KEY_APPEARANCE_MENU_SIZE = "appearance_menu_size"
        const val KEY_LIST_VIEW_MODE = "list_view_mode"
        const val KEY_KODI_DB_HOSTNAME = "kodi_db_hostname"
        const val KEY_KODI_DB_USERNAME = "kodi_db_username"
        const val KEY_KODI_DB_PASSWORD = "kodi_db_password"
        const val KEY_KODI_PLAYERS = "kodi_players"
        const val KEY_LEGACY_KODI_HOSTNAME = "kodi_hostname"
        const val KEY_LEGACY_KODI_PORT = "kodi_port"
        const val KEY_LEGACY_KODI_USERNAME = "kodi_username"
        const val KEY_LEGACY_KODI_PASSWORD = "kodi_password"
        const val DEFAULT_HOSTNAME = ""
        const val DEFAULT_PORT = 5081
        const val DEFAULT_KODI_DB_HOSTNAME = ""
        const val DEFAULT_KODI_DB_USERNAME = ""
        const val DEFAULT_KODI_DB_PASSWORD = ""
        const val DEFAULT_KODI_HOSTNAME = ""
        const val DEFAULT_KODI_PORT = 8080
        const val DEFAULT_KODI_USERNAME = ""
        const val DEFAULT_KODI_PASSWORD = ""
    }
}
