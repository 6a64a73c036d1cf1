package app.scenery

import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A landscape built plainly while its art is not shipped: a view of its manifest's size, its
 * wind, a placeholder ground in the given colour (0xRRGGBB), the parts a subclass adds, and the
 * sounds it plays, which follow the landscape's play state.
 */
abstract class PlaceholderLandscape(private val groundColor: Int) : Landscape() {
    protected lateinit var windModel: WindModel
        private set
    private var sounds: Sounds? = null

    /**
     * A landscape's sound controller as this class drives it.
     */
    protected class Sounds(val start: () -> Unit, val setPlay: (Boolean) -> Unit, val dispose: () -> Unit)

    protected open fun addParts(landscapeView: LandscapeView) {
    }

    protected open fun createSounds(): Sounds? = null

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        val manifest = requireInfo().manifest.defaultView
        landscapeView.setWidth(manifest.width)
        landscapeView.setHeight(manifest.height)
        setLandscapeView(landscapeView)

        windModel = WindModel()
        windModel.setContext(context)
        windModel.isPlay = isPlay()

        landscapeView.parts.add(PlaceholderGround(groundColor))
        addParts(landscapeView)

        val sounds = createSounds() ?: return
        this.sounds = sounds
        sounds.setPlay(isPlay())
        sounds.start()
    }

    override fun doPlayChange(play: Boolean) {
        windModel.isPlay = play
        sounds?.setPlay?.invoke(play)
    }

    override fun doDispose() {
        sounds?.dispose?.invoke()
        if (isInitialized()) windModel.dispose()
        super.doDispose()
    }
}
