package app.compat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Converts a drawable resource into a Bitmap.
 *
 * @param resId The resource ID of the drawable to convert.
 * @return A Bitmap representation of the drawable, or null if the drawable could not be retrieved.
 */
fun Context.toBitmap(@DrawableRes resId: Int): Bitmap? {
    val drawable = ContextCompat.getDrawable(this, resId)?.let {
        // Below API 21 the drawable is wrapped and mutated before drawing, and newer levels use it
        // as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.wrap(it).mutate()
        } else {
            it
        }
    } ?: return null
    // createBitmap throws for a width or height of zero or less, so a drawable without an
    // intrinsic size, such as a plain color, fails here rather than returning null.
    val bitmap = Bitmap.createBitmap(
        drawable.intrinsicWidth,
        drawable.intrinsicHeight,
        Bitmap.Config.ARGB_8888,
    )
    val canvas = Canvas(bitmap)
    // The bounds must be set to the canvas size, or the drawable draws nothing.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Retrieves the integer value of a theme attribute from the Android `Context`.
 *
 * @param resId The resource ID of the theme attribute.
 * @return The integer value of the attribute, or 0 if it cannot be resolved.
 */
fun Context.getThemeAttrValue(@AttrRes resId: Int): Int {
    val typedValue = TypedValue()
    // Passing true resolves references through to their final value. If the attribute is missing,
    // data keeps the default 0 of a new TypedValue.
    theme.resolveAttribute(resId, typedValue, true)
    return typedValue.data
}

/**
 * Checks if the device is in dark mode.
 *
 * @return `true` if the device is in dark mode, `false` otherwise.
 */
fun Context.isDarkMode(): Boolean = resources.configuration.isNightMode()

/**
 * Obtains styled attributes from the current theme.
 *
 * @param resId The resource ID passed on together with the attributes.
 * @param attrs The attributes to resolve.
 * @return The attribute values resolved from the current theme.
 */
fun Context.obtainStyledAttributes(resId: Int, @StyleableRes attrs: IntArray) =
    theme.obtainStyledAttributes(resId, attrs)

/**
 * Obtains a drawable from resources.
 *
 * @param id The resource ID of the drawable to obtain.
 * @return The Drawable object.
 * @throws IllegalStateException if the drawable could not be retrieved.
 */
fun Context.getDrawableOrThrow(@DrawableRes id: Int): Drawable = checkNotNull(ContextCompat.getDrawable(this, id))
