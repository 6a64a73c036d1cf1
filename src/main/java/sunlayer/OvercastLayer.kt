package sunlayer

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.TextureRegion
import sky2.SkyComponent
import sky2.SkyDisplayBase

/**
 * The overcast layer: the overcast texture over the whole sky, as opaque as the sky is overcast.
 */
class OvercastLayer(sky: SkyDisplayBase, texture: BaseTexture) : SkyComponent(sky) {
    private val cover = Bitmap2(TextureRegion(texture))

    init {
        name = "overcast"
        addChild(cover)
    }

    private fun update() {
        val phase = getContext().getWeather().sky.overcastTransitionPhase
        cover.isVisible = phase > 0f
        cover.alpha = phase
    }

    override fun onDeltaEvent(e: DeltaEvent) {
        update()
    }

    override fun doContentVisible(value: Boolean) {
        if (value) update()
    }

    override fun doLayout() {
        cover.setSize(width, height)
    }
}
