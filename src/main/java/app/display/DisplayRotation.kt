package app.display

import android.content.Context
import android.view.WindowManager
import app.core.AppHolder

/**
 * The display facts the sensors need: the screen's rotation from its natural orientation, 0..3
 * for 0, 90, 180 and 270 degrees (Surface.ROTATION_*).
 */
class DisplayRotation private constructor() {
    fun getOrientation(): Int {
        val windowManager = AppHolder.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        return windowManager.defaultDisplay.rotation
    }

    companion object {
        @JvmStatic
        val instance = DisplayRotation()
    }
}
