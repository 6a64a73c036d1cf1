/*
 * Collects the change flags gathered between two validations of a LandscapeContext, plus the
 * moment model's delta. It is dispatched once to deltaEvents listeners, and context is filled in
 * just before dispatch.
 */
package app.observable

import yo.lib.mp.model.location.moment.MomentModelDelta

class LandscapeContextDelta {
    lateinit var context: LandscapeContext
    @JvmField
    var day = false
    @JvmField
    var weather = false
    @JvmField
    var light = false
    @JvmField
    var air = false
    @JvmField
    var momentDelta: MomentModelDelta? = null
    var isDirty = false
    @JvmField
    var all = false
    private val serial = ++idCounter

    override fun toString(): String {
        // Lists each set flag on its own line, including momentDelta's text. A delta with nothing
        // set prints as an empty string.
        var result = ""

        if (all) result += "\nall"
        if (momentDelta != null) result += "\nmomentModelDelta...\n$momentDelta"
        if (weather) result += "\nweather"
        if (air) result += "\nair"
        if (day) result += "\nday"
        if (light) result += "\nlight"

        return result
    }

    companion object {
        private var idCounter = 0f
    }
}
