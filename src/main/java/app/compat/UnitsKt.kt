package app.compat

import android.content.Context
import android.util.TypedValue

/**
 * Converts a dp value to a pixel value.
 *
 * @param dp The dp value to convert.
 * @param context The Context to use for getting resources.
 * @return The pixel value.
 */
fun dpToPx(dp: Int, context: Context): Float {
    // The result scales with display density and is not rounded. For example, 10 dp at density 2.0
    // gives 20.0 px.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        context.resources.displayMetrics
    )
}
