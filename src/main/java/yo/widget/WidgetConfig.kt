/*
 * Holds the shared appearance settings for home screen widgets, plus the configured widgets kept
 * both as an ordered list and indexed by id. addWidget and removeWidget set a changed flag, which
 * flushChanges turns into a single null entry on changeNotifier, while readJson enqueues one after
 * loading without checking the flag. readJson and writeJson use the same keys, and clone gives a
 * separate copy for editing.
 */
package yo.widget

import android.content.Context
import android.os.Build
import android.util.SparseArray
import app.compat.isDarkMode
import app.holder.DeferredQueue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import text.StringUtil
import widgetconfig.ThemeMapper
import app.widgetconfig.WidgetInfo

class WidgetConfig : Cloneable {
    private var wasCreated = false
    /**
     * Set by markChanged and cleared only by flushChanges; clone copies it, but writeJson does not
     * store it.
     */
    private var changed = false
    @JvmField var showControls = true
    private var widgets = ArrayList<WidgetInfo>()
    private var widgetsById = SparseArray<WidgetInfo?>()
    private var backgroundAlpha = .4f
    private var iconSet = "shape"
    @JvmField var boldFont = false
    @JvmField var theme: Theme = defaultTheme()
    @JvmField var backgroundColor = -0xfde6d2
    @JvmField var textColor = 0xFFFFFFFF.toInt()
    @JvmField var roundedCorners = true
    /**
     * Receives a null entry per flush or JSON load; clone does not copy it, so a clone starts with
     * a fresh, separate queue.
     */
    @JvmField var changeNotifier = DeferredQueue<Any?>()

    private fun defaultTheme(): Theme {
        // Android 12 (API S) and later default to THEME_DEVICE; older versions default to
        // THEME_DARK.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Theme.THEME_DEVICE else Theme.THEME_DARK
    }

    fun addWidget(widgetInfo: WidgetInfo) {
        widgets.add(widgetInfo)
        widgetsById.put(widgetInfo.id, widgetInfo)
        wasCreated = true
        markChanged()
    }

    /**
     * Calling it twice with no change in between enqueues only once.
     */
    fun flushChanges() {
        if (!changed) return
        changed = false
        changeNotifier.enqueue(null)
    }

    public override fun clone(): Any {
        val clone = WidgetConfig()
        // The new containers hold the same WidgetInfo objects, so edits to a widget's info show up
        // in both configs.
        clone.widgets = ArrayList<WidgetInfo>(widgets())
        clone.widgetsById = widgetsById.clone() as SparseArray<WidgetInfo?>
        clone.backgroundAlpha = backgroundAlpha
        clone.iconSet = iconSet
        clone.wasCreated = wasCreated
        clone.changed = changed
        clone.showControls = showControls
        clone.textColor = textColor
        clone.backgroundColor = backgroundColor
        clone.theme = theme
        clone.roundedCorners = roundedCorners
        clone.boldFont = boldFont
        return clone
    }

    fun getWidget(id: Int): WidgetInfo? {
        return widgetsById[id]
    }

    fun getBackgroundAlpha(): Float {
        return backgroundAlpha
    }

    fun getIconSet(): String {
        return iconSet
    }

    fun widgets(): List<WidgetInfo> {
        return widgets
    }

    fun markChanged() {
        changed = true
    }

    /**
     * With the device theme the icon set follows the system dark mode.
     */
    fun resolveIconSet(context: Context): String {
        // Example: with THEME_DEVICE this returns "shape" when dark mode is on and "color" when it
        // is off; any other theme returns the stored iconSet.
        if (theme == Theme.THEME_DEVICE) {
            return if (context.isDarkMode()) "shape" else "color"
        }
        return getIconSet()
    }

    /**
     * Read JSON
     */
    fun readJson(jo: JsonObject?) {
        if (jo == null) return
        // textColor and backgroundColor are read only when a theme key is present; otherwise all
        // three keep their current values.
        if (jo.containsKey("theme")) {
            val themeCode = JsonHelpers.getIntOrDefault(jo, "theme", defaultTheme().value)
            theme = ThemeMapper.fromValue(themeCode)
            textColor = JsonHelpers.getIntOrDefault(jo, "textColor", 0xFFFFFFFF.toInt())
            backgroundColor = JsonHelpers.getIntOrDefault(jo, "backgroundColor", 0xFFFFFFFF.toInt())
        }
        // wasCreated and boldFont fall back to false when their keys are missing, whereas
        // showControls, iconSet and roundedCorners keep their current values if their keys are
        // absent.
        wasCreated = JsonHelpers.getBooleanOrDefault(jo, "wasCreated", false)
        // Reset first so that a config without backgroundAlpha gets 0.4 instead of keeping the
        // previous value.
        backgroundAlpha = .4f
        if (jo.containsKey("backgroundAlpha")) {
            backgroundAlpha = JsonHelpers.getFloatOrDefault(jo, "backgroundAlpha", .4f)
        }
        if (jo.containsKey("iconSet")) {
            iconSet = JsonHelpers.getStringOrDefault(jo, "iconSet", "shape")
                ?: throw IllegalStateException("Required value was null.")
        }
        if (jo.containsKey("showControls")) {
            showControls = JsonHelpers.getBooleanOrDefault(jo, "showControls", true)
        }
        boldFont = JsonHelpers.getBooleanOrDefault(jo, "boldFont", false)
        val ja = JsonHelpers.getArray(jo, "widget") ?: return
        val n = ja.size
        // Entries are appended to the lists already held; an element that is not an object fails
        // the cast with ClassCastException.
        for (i in 0..<n) {
            val o = ja.get(i) as JsonObject
            val info = WidgetInfo.fromJson(o)
            widgetsById.put(info.id, info)
            widgets.add(info)
        }
        if (jo.containsKey("roundedCorners")) {
            roundedCorners = JsonHelpers.getBooleanOrDefault(jo, "roundedCorners", true)
        }
        changeNotifier.enqueue(null)
    }

    /**
     * An unknown id looks up null, removes nothing from either container, and still marks the
     * config changed.
     */
    fun removeWidget(id: Int) {
        val info = widgetsById[id]
        widgets.remove(info)
        widgetsById.remove(id)
        markChanged()
    }

    /**
     * Neither setter calls markChanged, so these changes alone don't make flushChanges notify.
     */
    fun setBackgroundAlpha(o: Float) {
        if (backgroundAlpha == o) return
        backgroundAlpha = o
    }

    fun setIconSet(iconSet: String) {
        if (StringUtil.isEqual(this.iconSet, iconSet)) return
        this.iconSet = iconSet
    }

    fun writeJson(result: MutableMap<String, JsonElement>) {
        JsonHelpers.putInt(result, "theme", theme.value)
        JsonHelpers.putInt(result, "textColor", textColor)
        JsonHelpers.putInt(result, "backgroundColor", backgroundColor)
        JsonHelpers.putBoolean(result, "wasCreated", wasCreated)
        JsonHelpers.putDouble(result, "backgroundAlpha", backgroundAlpha.toDouble())
        JsonHelpers.putString(result, "iconSet", iconSet)
        JsonHelpers.putBoolean(result, "showControls", showControls)
        JsonHelpers.putBoolean(result, "roundedCorners", roundedCorners)
        JsonHelpers.putBoolean(result, "boldFont", boldFont)
        val list: MutableList<JsonElement> = ArrayList()
        val n = widgets().size
        for (i in 0..<n) {
            val info = widgets().get(i)
            // Each widget writes into its own insertion-ordered map, which is wrapped as one
            // JsonObject in the widget array that readJson reads back.
            val o: MutableMap<String, JsonElement> = LinkedHashMap()
            info.writeJson(o)
            list.add(JsonObject(o))
        }
        result.put("widget", JsonArray(list))
    }

    enum class Theme(val value: Int) {
        THEME_LIGHT(0), THEME_DARK(1), THEME_CUSTOM(2), THEME_DARK_COLOR(3), THEME_DEVICE(4);
    }
}
