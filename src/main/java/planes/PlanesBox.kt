package planes

import sky2.SkyComponent
import sky2.SkyDisplayBase

/**
 * Holds the plane layer and gives it the sky's size.
 */
class PlanesBox(sky: SkyDisplayBase) : SkyComponent(sky) {
    override fun doLayout() {
        resizeChildren()
    }
}
