package com.collections.mobile.data

/** The kinds of settings SettingsStore loads and saves. */
data class ServerSettings(val hostname: String, val port: Int)

enum class StorageMode { LOCAL, REMOTE }

data class GcdSettings(val sessionCookie: String, val provider: ComicLookupProvider)

enum class ComicLookupProvider { GCD }

data class BookLookupLanguage(val code: String)

object BookLookupLanguages {
    val all = listOf("dut", "eng", "ger", "fre").map(::BookLookupLanguage)

    /** An unknown or null code gives the first language, Dutch. */
    fun resolve(code: String?): BookLookupLanguage = all.firstOrNull { it.code == code } ?: all.first()
}

data class MovieLookupSettings(val provider: MovieLookupProvider, val apiKey: String, val subscriberPin: String) {
    /** A blank key takes the default. */
    fun withDefaultApiKey(default: String): MovieLookupSettings = if (apiKey.isBlank()) copy(apiKey = default) else this
}

enum class MovieLookupProvider { IMDB }

data class AppearanceSettings(
    val font: AndroidFontChoice,
    val bodySize: Int,
    val titleSize: Int,
    val headerSize: Int,
    val menuSize: Int,
    val listViewMode: CollectionListViewMode,
)

enum class AndroidFontChoice { SYSTEM_SANS }

data class KodiSettings(val database: KodiDatabaseSettings, val players: List<KodiRemotePlayer>)

data class KodiDatabaseSettings(val hostname: String, val username: String, val password: String)

data class KodiRemotePlayer(
    val id: String,
    val name: String,
    val hostname: String,
    val port: Int,
    val username: String,
    val password: String,
)
