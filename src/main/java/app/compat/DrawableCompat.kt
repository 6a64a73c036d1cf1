package app.compat

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat as AndroidDrawableCompat

/**
 * Drawables from the app's resources, tinted.
 */
object DrawableCompat {
    /**
     * The drawable [drawableId] tinted with the colour (or colour state list) [tintColorId].
     */
    @JvmStatic
    fun getDrawable(context: Context, drawableId: Int, tintColorId: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(context, drawableId) ?: return null
        val wrapped = AndroidDrawableCompat.wrap(drawable.mutate())
        AndroidDrawableCompat.setTintList(wrapped, ContextCompat.getColorStateList(context, tintColorId))
        return wrapped
    }
}
