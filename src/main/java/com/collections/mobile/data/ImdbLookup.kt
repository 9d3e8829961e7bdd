package com.collections.mobile.data

import java.net.URLEncoder
import org.json.JSONObject

/**
 * The movie lookup site: its search suggestions and each title's page. The system property
 * collections.imdb.url replaces the real site's address.
 */
object ImdbLookup {
    private fun url(default: String, path: String) = (System.getProperty("collections.imdb.url") ?: default) + path

    fun search(query: String, isSeries: Boolean): List<ImdbSearchResult> {
        val path = "/suggestion/x/${URLEncoder.encode(query.trim(), "UTF-8").replace("+", "%20")}.json"
        return JSONObject(httpText(url("https://v3.sg.media-imdb.com", path))).optJSONArray("d").objects()
            .filter { it.optString("id").startsWith("tt") && (it.optString("qid") in setOf("tvSeries", "tvMiniSeries")) == isSeries }
            .map { ImdbSearchResult(it.getString("id"), it.optString("l"), it.optInt("y").takeIf { year -> year > 0 }, it.optString("s")) }
    }

    /** Reads rating and genre from the JSON-LD block of the title's page. */
    fun details(result: ImdbSearchResult): ImdbSearchResult {
        val page = httpText(url("https://www.imdb.com", "/title/${result.id}/"))
        val block = Regex("<script type=\"application/ld\\+json\">(.*?)</script>", RegexOption.DOT_MATCHES_ALL).find(page)
            ?: error("No details found for ${result.title}.")
        val json = JSONObject(block.groupValues[1])
        val genres = json.optJSONArray("genre")
        return result.copy(
            rating = json.optJSONObject("aggregateRating")?.optDouble("ratingValue")?.takeUnless { it.isNaN() },
            genre = if (genres == null) json.optString("genre") else List(genres.length()) { genres.getString(it) }.joinToString(", "),
        )
    }
}
