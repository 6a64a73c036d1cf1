package yo.lib.gl.town.creature

import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.weather.MomentWeather

/**
 * Holds what a creature is built from: the street life, which must be assigned before any read,
 * optional weather and landscape references, and the street life's armature factory collection,
 * which must be non-null.
 */
class CreatureContext {
    lateinit var streetLife: StreetLife
    var weather: MomentWeather? = null
    var landscape: Landscape? = null
    var landscapeView: LandscapeView? = null

    val armatureFactoryCollection: ArmatureFactoryCollection
        get() = checkNotNull(streetLife.armatureFactoryCollection)
}
