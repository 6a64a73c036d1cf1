package app.compat

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat as AndroidDrawableCompat

/**
 * Menu icons tinted with a colour value.
 */
object DrawableUtils {
    /**
     * The drawable [drawableId] tinted with [color] (a colour value, not a resource).
     */
    fun createTintedIcon(context: Context, drawableId: Int, color: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(context, drawableId) ?: return null
        val wrapped = AndroidDrawableCompat.wrap(drawable.mutate())
        AndroidDrawableCompat.setTint(wrapped, color)
        return wrapped
    }
}
