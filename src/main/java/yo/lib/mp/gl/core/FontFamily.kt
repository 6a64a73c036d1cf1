package yo.lib.mp.gl.core

import android.graphics.Typeface

/**
 * A font face of the GL text: the Android typeface the glyphs are drawn with.
 */
class FontFamily(val name: String) {
    val typeface: Typeface by lazy { Typeface.create(name, Typeface.NORMAL) }

    companion object {
        @JvmField
        val defaultFamily = FontFamily("sans-serif")

        @JvmField
        val lightFontFamily = FontFamily("sans-serif-light")
    }
}
