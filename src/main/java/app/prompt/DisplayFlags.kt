/*
 * Keeps device and screen facts in one shared object. setup fills the TV flag, the manufacturer
 * check and the pixel size from the application, and the flags and size getters read them
 * afterwards. The TV flag changes only through setTv, so listeners of tvStatusEvent hear of each
 * change.
 */
package app.prompt

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import rs.lib.mp.event.Signal

/**
 * Facts about the device and its screen, read once at start, and the switches that turn parts of
 * the app off.
 */
object DisplayFlags {
    @JvmField
    var isTv = false
    @JvmField
    var isMiui = false
    @JvmField
    var isEnabled = false
    @JvmField
    var width = 0
    @JvmField
    var height = 0
    @JvmField
    var backgroundWorkDisabled = false
    @JvmField
    var guidesDisabled = false
    @JvmField
    var skipTutorial = false
    @JvmField
    var oldOrganizer = false
    @JvmField
    var scaleFlag = false
    @JvmField
    var isSuppressed = false
    @JvmField
    var isBlocked = false
    @JvmField
    var debug = false

    /**
     * Dispatches the new TV flag when it changes.
     */
    @JvmField
    val tvStatusEvent = Signal<Boolean?>()

    /**
     * A TV is steered by focus, with a D-pad.
     */
    val isFocusable: Boolean
        get() = isTv

    @JvmStatic
    fun setup(application: Application) {
        // A missing service, or any mode other than television, counts as not a TV, since null
        // compared with the constant is false.
        val uiModeManager = application.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        setTv(uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
        isMiui = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
        // Width and height are the pixels the resources report at this call, and all six size
        // getters return these two fields.
        val metrics = application.resources.displayMetrics
        width = metrics.widthPixels
        height = metrics.heightPixels
    }

    @JvmStatic
    fun setTv(value: Boolean) {
        // Returns early on an unchanged value, so no event is sent; for example, isTv false and
        // setTv(false) dispatches nothing.
        if (isTv == value) return
        isTv = value
        tvStatusEvent.dispatch(value)
    }

    @JvmStatic
    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    @JvmStatic
    fun getScreenWidth(): Int = width

    @JvmStatic
    fun getScreenHeight(): Int = height

    @JvmStatic
    fun screenWidth(): Int = width

    @JvmStatic
    fun screenHeight(): Int = height

    @JvmStatic
    fun getDisplayWidth(): Int = width

    @JvmStatic
    fun getDisplayHeight(): Int = height
}
