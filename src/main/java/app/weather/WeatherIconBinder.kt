package app.weather

import android.widget.RemoteViews
import yo.app.R

/**
 * The weather icon drawables: icon n of WeatherIcon (CLEAR = 0 ... LOCK = 24) is the drawable
 * weather_icons_color_large_01 plus n, so the icons must keep consecutive resource ids.
 */
object WeatherIconBinder {
    /**
     * Drawable id of icon 0; add a WeatherIcon number to get that icon's drawable.
     */
    @JvmField
    val baseIndex: Int = R.drawable.weather_icons_color_large_01

    @JvmStatic
    fun iconResourceBase(): Int = baseIndex

    /**
     * Shows the icon drawable in a widget's image view; one icon set stands for every set id.
     */
    @JvmStatic
    fun bind(remoteViews: RemoteViews, viewId: Int, iconSetId: String, resId: Int) {
        remoteViews.setImageViewResource(viewId, resId)
    }
}
