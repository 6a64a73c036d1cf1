package app.style

import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewStyler {
    /**
     * Sets the alpha (opacity) level on an image view from a RemoteViews.
     */
    @JvmStatic
    fun setViewAlpha(rv: RemoteViews, viewId: Int, alpha: Int) {
        // Below API 16 the alpha goes through View.setAlpha; from 16 ImageView.setImageAlpha is
        // used, which takes 0 to 255.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setIntProperty(rv, viewId, "setAlpha", alpha)
        } else {
            setIntProperty(rv, viewId, "setImageAlpha", alpha)
        }
    }

    /**
     * Sets the background color of a view from a RemoteViews.
     */
    @JvmStatic
    fun setBackgroundTint(rv: RemoteViews, viewId: Int, color: Int) {
        setIntProperty(rv, viewId, "setBackgroundColor", color)
    }

    /**
     * Sets the color filter for a view from a RemoteViews.
     */
    @JvmStatic
    fun setColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        setIntProperty(rv, viewId, "setColorFilter", color)
    }

    /**
     * Sets the color filter and, when the color's alpha is not zero, the image alpha too.
     */
    @JvmStatic
    fun setTintWithAlpha(rv: RemoteViews, viewId: Int, color: Int) {
        setIntProperty(rv, viewId, "setColorFilter", color)
        val alpha = Color.alpha(color)
        // A fully transparent color leaves the current image alpha unchanged instead of hiding the
        // view.
        if (alpha != 0) {
            setViewAlpha(rv, viewId, alpha)
        }
    }

    /**
     * Sets the left and right margins of the view in pixels
     */
    @JvmStatic
    fun setHorizontalMargin(remoteViews: RemoteViews, viewId: Int, margin: Float) {
        // RemoteViews.setViewLayoutMargin exists only on API 31 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, margin, TypedValue.COMPLEX_UNIT_PX)
            remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, margin, TypedValue.COMPLEX_UNIT_PX)
        }
    }

    @JvmStatic
    private fun setIntProperty(rv: RemoteViews, viewId: Int, prop: String, value: Int) {
        // RemoteViews calls the named method on the view by reflection, so the name must match a
        // method taking a single int.
        rv.setInt(viewId, prop, value)
    }

    /**
     * Sets the text size in pixels
     */
    @JvmStatic
    fun setTextSizePixels(rv: RemoteViews, viewId: Int, size: Int) {
        // Text size with an explicit unit requires API 16.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        }
    }

    @JvmStatic
    fun setTextSizeDip(rv: RemoteViews, viewId: Int, size: Int) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
        }
    }

    @JvmStatic
    fun setViewVisible(remoteViews: RemoteViews, viewId: Int, isVisible: Boolean) {
        remoteViews.setViewVisibility(viewId, if (isVisible) View.VISIBLE else View.GONE)
    }

    /**
     * Like setViewVisible, but a hidden view still occupies its space
     */
    @JvmStatic
    fun setViewInvisible(remoteViews: RemoteViews, viewId: Int, isVisible: Boolean) {
        remoteViews.setViewVisibility(viewId, if (isVisible) View.VISIBLE else View.INVISIBLE)
    }
}
