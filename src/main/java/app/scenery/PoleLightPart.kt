/*
 * On each update, tints a pole's body by distance and shows its light child only while the sky is
 * dark, tinting the light with the "light" variant. A missing body is logged as severe and skips
 * the light entirely.
 */
package app.scenery

import app.core.Logger
import yo.lib.mp.gl.landscape.parts.DistancePart

class PoleLightPart(z: Float, name: String?) : DistancePart(name, z) {
    override fun doUpdate() {
        val isNight = context.skyLightModel.isDark()
        val light = container.getChildByNameOrNull("light_mc")
        val pole = container.getChildByNameOrNull("body_mc")
        if (pole == null) {
            Logger.severe("Pole body missing, path=${path}")
            return
        }
        setDistanceColorTransform(pole, distance)
        if (light != null) {
            light.isVisible = isNight
            if (isNight) {
                setDistanceColorTransform(light, distance, "light")
            }
        }
    }
}
