package app.americana

import app.scenery.PlaceholderGround
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.sound.americana.AmericanaSoundController

/**
 * The Americana landscape: its ground and its sounds (the ambient loop and the wind) over the
 * landscape's sky.
 */
class AmericanaLandscape : Landscape() {
    private lateinit var windModel: WindModel
    private lateinit var soundController: AmericanaSoundController

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        val manifest = requireInfo().manifest.defaultView
        landscapeView.setWidth(manifest.width)
        landscapeView.setHeight(manifest.height)
        setLandscapeView(landscapeView)

        windModel = WindModel()
        windModel.setContext(context)
        windModel.isPlay = isPlay()

        landscapeView.parts.add(PlaceholderGround(0xa08a5a))

        soundController = AmericanaSoundController(context, windModel)
        soundController.setPlay(isPlay())
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        windModel.isPlay = play
        soundController.setPlay(play)
    }

    override fun doDispose() {
        soundController.dispose()
        windModel.dispose()
        super.doDispose()
    }
}
