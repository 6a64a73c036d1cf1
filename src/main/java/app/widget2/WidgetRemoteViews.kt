/*
 * Styles the parts of a home-screen widget held in RemoteViews: the background, the weather icon
 * and the buttons, using the widget's config and a dimmed flag.
 */
package app.widget2

import android.view.View
import android.widget.RemoteViews
import app.weather.WeatherIconBinder
import app.style.RemoteViewStyler
import yo.app.R
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.widget.WidgetConfig

object WidgetRemoteViews {
	private val iconPicker = WeatherIconPicker()

	@JvmStatic
	fun updateBackground(remoteViews: RemoteViews, viewId: Int, config: WidgetConfig, dimmed: Boolean) {
		// Clears any plain background color so that only the tinted drawable set below shows.
		remoteViews.setInt(viewId, "setBackgroundColor", 0)
		remoteViews.setImageViewResource(viewId, if (config.roundedCorners) R.drawable.small_widget_background else R.drawable.small_widget_square_background)
		var alpha = config.getBackgroundAlpha()
		var color = config.backgroundColor
		if (dimmed) {
			alpha = 0.8f
			color = 0xff117eb1.toInt()
		}
		// Alpha in 0..1 is scaled to 0..255, so the dimmed value 0.8 becomes 204.
		RemoteViewStyler.setViewAlpha(remoteViews, viewId, (alpha * 255).toInt())
		// OR-ing in 0xff000000 makes the tint opaque whatever alpha bits color carries, so
		// transparency comes only from the view alpha above.
		RemoteViewStyler.setColorFilter(remoteViews, viewId, 0xff000000.toInt() or color)
	}

	@JvmStatic
	fun updateWeatherIcon(remoteViews: RemoteViews, viewId: Int, iconSetId: String, momentModel: MomentModel) {
		var weather = momentModel.weather
		// INVISIBLE rather than GONE keeps the icon's space in the layout when the weather is
		// missing or expired.
		val visibility: Int = if (weather.have && !weather.isExpired) View.VISIBLE else View.INVISIBLE
		remoteViews.setViewVisibility(viewId, visibility)
		if (visibility == View.VISIBLE) {
			val night = momentModel.isNight()
			WeatherIconBinder.bind(remoteViews, viewId, iconSetId, WeatherIconBinder.baseIndex + pickIconIndex(weather, night))
		}
	}

	@JvmStatic
	fun updateButtons(remoteViews: RemoteViews, config: WidgetConfig, dimmed: Boolean) {
		val textColor = config.textColor
		if (config.theme != WidgetConfig.Theme.THEME_DEVICE) {
			RemoteViewStyler.setColorFilter(remoteViews, R.id.iv_configuration, textColor)
			RemoteViewStyler.setColorFilter(remoteViews, R.id.iv_refresh, textColor)
		}
		// When dimmed, the refresh button is drawn at 51 of 255, a fifth of full opacity.
		RemoteViewStyler.setViewAlpha(remoteViews, R.id.iv_refresh, if (dimmed) 51 else 255)
	}

	fun pickIconIndex(weather: MomentWeather, night: Boolean): Int {
		var index = iconPicker.pickForDayTime(weather, night)
		return if (index == -1) -1 else index
	}
}
