package app.building

import app.scenery.PlaceholderGround
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.sound.town.TownSoundController

/**
 * The town: its ground, the building with its lit windows, and the town's sounds (streets, wind,
 * the clock) over the landscape's sky.
 */
class TownLandscape : Landscape() {
    private lateinit var windModel: WindModel
    private lateinit var soundController: TownSoundController

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        val manifest = requireInfo().manifest.defaultView
        landscapeView.setWidth(manifest.width)
        landscapeView.setHeight(manifest.height)
        setLandscapeView(landscapeView)

        windModel = WindModel()
        windModel.setContext(context)
        windModel.isPlay = isPlay()

        landscapeView.parts.add(PlaceholderGround(0x6f8f52))
        landscapeView.parts.add(BuildingLightsEffect("building"))

        soundController = TownSoundController(context, windModel)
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
