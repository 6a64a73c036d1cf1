/*
 * Owns one ClassicSky for a landscape part and creates it on first request from the core stage's
 * texture tasks. It passes play state, layout size, context changes and named special events on to
 * that sky. Because the sky is built lazily through getSky, any hook below except disposal may be
 * the one that creates it.
 */
package sky2

import app.observable.LandscapeContextDelta
import characters.CharacterComponent
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapePart

class ClassicSkyActor(name: String = "sky", id: String? = null) : LandscapePart(name, id) {
    private var sky = null as ClassicSky?
    fun getSky(): ClassicSky {
        var result = sky
        if (result == null) {
            result = ClassicSky(
                view,
                CoreStage.Companion.instance.coreTexturesRepo.skyAtlasTask,
                CoreStage.Companion.instance.coreTexturesRepo.overcastTextureTask
            )
            sky = result
        }
        return result
    }

    override fun doAttach() {
        getSky().setPlay(isPlay)
        if (!this.parallaxDistance.isNaN()) {
            reflectParallax()
        }
    }

    override fun doCreateDob(): DisplayObject {
        return getSky()
    }

    override fun doDetach() {
        super.doDetach()
        getSky().setPlay(false)
    }

    override fun doDispose() {
        // Checks the field first, so disposing a part whose sky was never built does not create
        // one just to dispose it.
        if (sky != null) getSky().dispose()
        super.doDispose()
    }

    override fun doPlay(play: Boolean) {
        getSky().setPlay(play)
    }

    override fun doSpecialEvent(name: String?): Boolean {
        // Both recognised names report the event as handled, even when the sun layer holds no
        // character. Any other name returns false.
        if (name == "amelie") {
            val component = getSky().sunLayer.activeComponent
            if (component is CharacterComponent) {
                val character = component.character
                if (character != null) {
                    character.performSpecialEvent()
                }
            }
            return true
        } else if (name == "spawnAirplane") {
            getSky().planes.spawnPlane()
            return true
        }
        return false
    }

    override fun doReflectParallax() {
    }

    /**
     * The sky's model takes the view's size, and the context's changes, from its actor.
     */
    override fun doLayout() {
        // A zero or negative view size is ignored, so the model keeps its previous size.
        if (view.width <= 0 || view.height <= 0) return
        getSky().skyModel.setSize(view.width.toFloat(), view.height.toFloat())
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        getSky().skyModel.update(delta)
    }
}
