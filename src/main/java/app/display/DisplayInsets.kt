package app.display

import android.content.res.Resources

/**
 * The display's top inset (the status bar's height, in pixels), which the wallpaper keeps its
 * landscape below when shifting is on.
 */
class DisplayInsets private constructor() {
    fun getInset(): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    companion object {
        private val instance = DisplayInsets()

        @JvmStatic
        fun getInstance(): DisplayInsets = instance
    }
}
