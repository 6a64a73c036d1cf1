package winter

import app.eggs.EggSprite
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The egg hunt's egg in this landscape: the next egg still missing (this
 * landscape's first), placed by the river bank.
 */
class PelsaLixPart : LandscapePart() {
    private var egg: EggSprite? = null

    override fun doAttach() {
        val model = context.pelsaLixModel
        val found = model.findNextMissingEgg(landscape.getInfo()?.id) ?: return
        val sprite = EggSprite(found, view)
        sprite.placeIn(container, 560f, 930f)
        sprite.setScale(vectorScale * 0.65f)
        container.addChild(sprite)
        egg = sprite
    }

    override fun doDetach() {
        val sprite = egg ?: return
        container.removeChild(sprite)
        egg = null
    }
}
