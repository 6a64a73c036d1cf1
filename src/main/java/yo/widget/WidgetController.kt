package yo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import app.compat.getBroadcastPendingIntent
import app.host2.HostApp
import app.prompt.Log2
import app.widgetconfig.WidgetInfo
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener

/**
 * Runs one home-screen widget: selects its location, redraws its RemoteViews when asked to and
 * refreshes its weather on the user's tap. Subclasses build the views.
 */
abstract class WidgetController(
    @JvmField protected val context: Context,
    @JvmField protected var widgetInfo: WidgetInfo,
    private val logTag: String
) {
    private var started = false
    private var released = false
    private var updatePending = false
    private val handler = Handler(Looper.getMainLooper())

    /** A refresh ends with the next weather change of the widget's moment model, or with its load. */
    private val refreshEndListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) = endRefresh()
    }

    private fun endRefresh() {
        if (!widgetInfo.isRefreshing()) return
        widgetInfo.setRefreshing(false)
        invalidate()
    }

    fun getLogTag(): String = logTag

    fun getWidgetInfo(): WidgetInfo = widgetInfo

    fun getWidgetId(): Int = widgetInfo.widgetId

    /** The look shared by all widgets. */
    fun getTheme(): WidgetConfig = HostApp.getInstance().model.widget

    /** The widget is shown while its controller runs. */
    fun isVisible(): Boolean = started && !released

    fun isStarted(): Boolean = started

    fun isReleased(): Boolean = released

    fun start() {
        if (started) return
        started = true
        widgetInfo.getMomentModel().onChange.addListener(refreshEndListener)
        onStart()
    }

    fun dispose() {
        if (released) return
        released = true
        handler.removeCallbacksAndMessages(null)
        if (started) {
            widgetInfo.getMomentModel().onChange.removeListener(refreshEndListener)
            onDisposed()
        }
        widgetInfo.disposeModel()
    }

    /**
     * Redraws once on the main thread, however many times it is asked before then.
     */
    fun invalidate() {
        if (!started || released || updatePending) return
        updatePending = true
        handler.post {
            updatePending = false
            if (!released) onUpdateViews()
        }
    }

    fun updateIfNotRefreshing() {
        if (widgetInfo.isRefreshing()) return
        invalidate()
    }

    /**
     * Follows a change of the widget's location id in the options.
     */
    fun selectCurrentLocation() {
        widgetInfo.getLocation().select(widgetInfo.locationId)
        invalidate()
    }

    /**
     * Loads the widget's current weather and forecast now; the widget shows dimmed meanwhile.
     */
    fun refreshWeather() {
        Log2.debug(logTag, "refreshWeather")
        widgetInfo.setRefreshing(true)
        invalidate()
        val weather = widgetInfo.getLocation().weather
        val task = weather.current.loadWeather(true)
        weather.forecast.loadWeather(true)
        // a load that finds the weather fresh finishes with no change
        if (task.isFinished) endRefresh() else task.onFinishSignal.addOnceListener(refreshEndListener)
    }

    /**
     * Asks the app, through the widget host's refresh broadcast, to refresh this widget's weather.
     */
    fun sendRefreshIntent() {
        val intent = Intent("yo.widget.ACTION_REFRESH")
        intent.setPackage(context.packageName)
        intent.putExtra("extra_widget_id", getWidgetId())
        context.sendBroadcast(intent)
    }

    /**
     * The tap on the widget: a broadcast to the widget's provider naming the widget and its
     * location, which the provider hands back to [handleIntent].
     */
    fun createWidgetUpdateIntent(): PendingIntent {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        val providerInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(getWidgetId())
        if (providerInfo != null) {
            intent.component = providerInfo.provider
        } else {
            intent.setPackage(context.packageName)
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId())
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(getWidgetId()))
        intent.putExtra("locationId", widgetInfo.locationId)
        return getBroadcastPendingIntent(context, getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun queryWidgetOptions(): Bundle = AppWidgetManager.getInstance(context).getAppWidgetOptions(getWidgetId())

    /**
     * Text takes the configured colour, except with the device theme, whose layouts bring their own.
     */
    fun applyTextColor(remoteViews: RemoteViews, viewId: Int) {
        val config = getTheme()
        if (config.theme == WidgetConfig.Theme.THEME_DEVICE) return
        remoteViews.setTextColor(viewId, config.textColor)
    }

    abstract fun buildRemoteViews(): RemoteViews?

    open fun onOptionsChanged(bundle: Bundle) {
    }

    open fun handleIntent(intent: Intent) {
    }

    protected open fun onStart() {
    }

    protected open fun onDisposed() {
    }

    protected abstract fun onUpdateViews()
}
