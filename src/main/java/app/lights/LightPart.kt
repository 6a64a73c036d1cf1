package app.lights

import app.observable.LandscapeContextDelta
import rs.lib.mp.color.ColorTransforms
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Owns a BulbArray for this part's container, created in doAttach and dropped in doDetach. Style,
 * glow strength, period, threshold and speed set before attach are stored and copied in when the
 * array is created; later style and glow strength changes go straight to the array. updateLight
 * fills a color array for the part's distance from the context and passes it on with the sky's
 * darkness. It runs on attach, on distance changes and on light-related context changes.
 */
class LightPart(id: String) : LandscapePart(id) {
    private var lights: BulbArray? = null
    private var color: FloatArray = ColorTransforms.create()
    /**
     * -1 and NaN mean the BulbArray defaults are kept.
     */
    var period: Int = -1
    var threshold: Float = Float.NaN
    var speed: Float = Float.NaN
    /**
     * The light is refreshed on every distance change; before attach updateLight returns at once.
     */
    override fun setDistance(value: Float) {
        super.setDistance(value)
        this.updateLight()
    }
    /**
     * Handed to the array as the bulb scale.
     */
    private var brightness: Float = 1.0f
    private var glowStrength: Float = 1.0f
    private var style: Int = 1

    init {
        // lights is still null here, so only the distance is stored.
        this.setDistance(1000f)
    }

    private fun updateLight() {
        val e = this.lights
        if (e == null) return
        this.context.fillColorArray(this.color, this.getDistance(), "light")
        val light = context.skyLightModel
        val dark = light.isDark()
        e.applyColorTransform(this.color, dark)
    }

    fun setGlowStrength(value: Float) {
        val lights = this.lights
        if (lights == null) {
            this.glowStrength = value
            return
        }

        lights.glowStrength = value
    }

    fun setStyle(value: Int) {
        val e = this.lights

        if (e == null) {
                this.style = value
        } else {

                e.setStyle(value)
        }
    }

    override fun doAttach() {
        // Without a display object no array is created, and later light, style and play calls only
        // store values or do nothing.
        if (this.dob == null) {
            return
        }
        val lt = BulbArray(this.container, this.context.ticker)
        lt.setSource(this.context.seasonalVisibility)
        lt.setPlaying(this.isPlay)
        lt.setBulbScale(this.brightness)
        lt.glowStrength = this.glowStrength
        lt.setStyle(this.style)
        if (this.period != -1) {
            lt.period = this.period.toFloat()
        }
        if (!this.threshold.isNaN()) {
            lt.threshold = this.threshold
        }
        if (!this.speed.isNaN()) {
            lt.speed = this.speed
        }

        this.lights = lt
        // Colors and darkness are applied at once so that visibility is settled on attach.
        this.updateLight()
    }

    override fun doDetach() {
        val e = this.lights
        if (e != null) {
            e.detach()
        }
        // Cleared so that later updates and play calls do nothing until the next attach.
        this.lights = null
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            this.updateLight()
        }
    }

    override fun doPlay(value: Boolean) {
        val e = this.lights
        if (e != null) {
            e.setPlaying(value)
        }
    }
}
