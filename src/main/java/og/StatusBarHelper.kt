package og

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup

/**
 * Styles the status bar of the photo editor's screens: black while a photo is edited, else the
 * theme's own colour; [lightIcons] asks for dark icons on a light bar.
 */
object StatusBarHelper {
    @JvmStatic
    fun apply(activity: Activity?, decorView: ViewGroup, isEdit: Boolean, lightIcons: Boolean) {
        val window = activity?.window ?: return
        if (isEdit) {
            window.statusBarColor = Color.BLACK
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val flags = decorView.systemUiVisibility
            decorView.systemUiVisibility = if (lightIcons) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }
}
