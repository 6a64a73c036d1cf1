package yo.lib.gl.effects.fir

import app.seasonal.SeasonalVisibility
import app.time.Ticker
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * One fir of the landscape's art: it takes the snow colours in winter (else the base colours),
 * the light colours at night while the seasonal garlands are up, and sways with the wind while
 * playing, on the effects ticker.
 */
class Fir(
    private val dob: DisplayObjectContainer,
    private val ticker: Ticker,
    private val isWinter: Boolean,
    private val seasonalVisibility: SeasonalVisibility,
) {
    var windSpeedMs = 0f

    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            if (value) ticker.onTick.add(tickListener) else ticker.onTick.remove(tickListener)
        }

    private var timeMs = 0f

    private val tickListener = EventListener<Event2> {
        timeMs += ticker.deltaMs
        // The sway grows with the wind, up to about 3 degrees at 20 m/s.
        val amplitude = Math.min(windSpeedMs, 20f) / 20f * 0.05f
        dob.rotation = amplitude * Math.sin(timeMs / 1000.0 * Math.PI).toFloat()
    }

    fun updateLight(baseColors: FloatArray, snowColors: FloatArray, lightColors: FloatArray, isNight: Boolean) {
        val colors = if (isNight && seasonalVisibility.isGarlandsVisible) {
            lightColors
        } else if (isWinter) {
            snowColors
        } else {
            baseColors
        }
        val ct = dob.requestColorTransform()
        colors.copyInto(ct, 0, 0, Math.min(colors.size, ct.size))
        dob.applyColorTransform()
    }

    fun dispose() {
        isPlay = false
    }
}
