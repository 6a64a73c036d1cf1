package app.pelsaLix

import app.scenery.PlaceholderGround
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.sound.station.StationSoundController

/**
 * The station: its ground and its sounds (the ambient loop, birds by day, crickets, the wind)
 * over the landscape's sky.
 */
class StationLandscape : Landscape() {
    private lateinit var windModel: WindModel
    private lateinit var soundController: StationSoundController

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        val manifest = requireInfo().manifest.defaultView
        landscapeView.setWidth(manifest.width)
        landscapeView.setHeight(manifest.height)
        setLandscapeView(landscapeView)

        windModel = WindModel()
        windModel.setContext(context)
        windModel.isPlay = isPlay()

        landscapeView.parts.add(PlaceholderGround(0x8d6e4c))

        soundController = StationSoundController(context, windModel)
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
