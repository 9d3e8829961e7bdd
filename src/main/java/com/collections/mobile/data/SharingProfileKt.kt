@file:JvmName("SharingProfileKt")

package com.collections.mobile.data

/**
 * A blank profile name falls back to the device name, then to "Collections". Only the base name is
 * capped at 100 UTF-8 bytes; the separator and suffix add to that.
 */
fun sharingPhoneName(profile: SharingProfile, deviceName: String, suffix: String): String {
    val baseName = profile.name.ifBlank { deviceName }.ifBlank { "Collections" }
    var utf8Budget = 100
    val safeBaseName = buildString {
        for (codePoint in baseName.codePoints().toArray()) {
            val characterBytes = String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8).size
            // Truncation stops at the first code point that would not fit, so it never splits a
            // multi-byte character.
            if (utf8Budget - characterBytes < 0) break
            utf8Budget -= characterBytes
            append(Character.toChars(codePoint))
        }
    }
    return "$safeBaseName · $suffix"
}
