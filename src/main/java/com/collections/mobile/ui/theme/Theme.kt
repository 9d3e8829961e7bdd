/*
 * Builds the app's Material 3 theme, taking the typography's font family and text sizes from
 * AppearanceSettings, and defines the shared border colour.
 */
package com.collections.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.collections.mobile.data.AndroidFontChoice
import com.collections.mobile.data.AppearanceSettings

/** The border of rows and cards. */
val collectionLine = Color(0xFFC4CAD4)

/** Applies the font and the body, title, header and menu sizes of the appearance settings. */
@Composable
fun CollectionTheme(appearance: AppearanceSettings, content: @Composable () -> Unit) {
    val font = when (appearance.font) {
        AndroidFontChoice.SYSTEM_SANS -> FontFamily.SansSerif
    }
    // Line height is 1.3 times the size, so a size of 16 gives 16sp text on 20.8sp lines.
    fun TextStyle.sized(size: Int) = copy(fontFamily = font, fontSize = size.sp, lineHeight = (size * 1.3).sp)
    // Starting from the default Typography keeps every style not overridden at Material defaults;
    // titleMedium takes the header size and labelLarge the menu size.
    val base = Typography()
    val typography = base.copy(
        bodyLarge = base.bodyLarge.sized(appearance.bodySize),
        bodyMedium = base.bodyMedium.sized(appearance.bodySize),
        titleLarge = base.titleLarge.sized(appearance.titleSize),
        titleMedium = base.titleMedium.sized(appearance.headerSize),
        labelLarge = base.labelLarge.sized(appearance.menuSize),
    )
    MaterialTheme(typography = typography, content = content)
}
