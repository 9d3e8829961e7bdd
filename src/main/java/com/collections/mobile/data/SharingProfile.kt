/*
 * Holds a user's sharing name and optional Base64 picture, enforces size and character limits on
 * both, and converts the profile to and from JSON. Both toJson and fromJson pass through
 * validated, so every profile written or read has a trimmed name that meets the limits.
 * sharingPhoneName builds a display name whose base part is capped at 100 UTF-8 bytes.
 */
package com.collections.mobile.data

import java.util.Base64
import org.json.JSONObject

data class SharingProfile(
    val name: String = "",
    val pictureBase64: String? = null,
) {
    /**
     * Trims the name, then requires at most 60 characters with no ISO control characters, which
     * covers line breaks and tabs. On failure require throws IllegalArgumentException, and on
     * success a copy with the trimmed name is returned.
     */
    internal fun validated(): SharingProfile {
        val cleanName = name.trim()
        require(cleanName.length <= MAX_NAME_LENGTH && cleanName.none { character -> character.isISOControl() }) {
            "Use a profile name of up to 60 characters without line breaks."
        }
        // The length check runs first, so oversized text is rejected before decoding; with 65536
        // bytes the limit is 87384 characters. Invalid Base64 makes decode throw
        // IllegalArgumentException, and the decoded size must be at least one byte.
        if (pictureBase64 != null) {
            // Longest padded Base64 text that can encode MAX_PICTURE_BYTES bytes.
            require(
                pictureBase64.length <= (MAX_PICTURE_BYTES + 2) / 3 * 4 &&
                    Base64.getDecoder().decode(pictureBase64).size in 1..MAX_PICTURE_BYTES,
            ) {
                "The profile picture is too large or invalid."
            }
        }
        return copy(name = cleanName)
    }

    internal fun toJson(): JSONObject {
        val profile = validated()
        return JSONObject()
            .put("name", profile.name)
            .put("pictureBase64", profile.pictureBase64)
    }

    companion object {
        const val MAX_NAME_LENGTH = 60
        const val MAX_PICTURE_BYTES = 64 * 1024

        /**
         * A missing "name" makes getString throw JSONException, while an absent or JSON-null
         * picture both become null.
         */
        internal fun fromJson(json: JSONObject): SharingProfile =
            SharingProfile(
                name = json.getString("name"),
                pictureBase64 = if (json.has("pictureBase64") && !json.isNull("pictureBase64")) {
                    json.getString("pictureBase64")
                } else {
                    null
                },
            ).validated()
    }
}

/**
 * Falls back from the profile name to the device name, then to "Collections". The base name is
 * truncated at the first code point that would exceed 100 UTF-8 bytes. For example, 60 two-byte
 * "é" characters keep 50. The separator and suffix are not counted against this budget.
 */
fun sharingPhoneName(profile: SharingProfile, deviceName: String, suffix: String): String {
    val baseName = profile.name.ifBlank { deviceName }.ifBlank { "Collections" }
    var utf8Budget = 100
    val safeBaseName = buildString {
        // Iterating by code point keeps a surrogate pair, such as a 4-byte emoji, whole, so
        // truncation never splits a character.
        for (codePoint in baseName.codePoints().toArray()) {
            val characterBytes = String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8).size
            if (utf8Budget - characterBytes < 0) break
            utf8Budget -= characterBytes
            append(Character.toChars(codePoint))
        }
    }
    return "$safeBaseName · $suffix"
}
