package app.valley

import app.scenery.PlaceholderGround
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.sound.ValleySoundController

/**
 * The valley: its ground and its sounds (birds, crickets, the sheep, the distant town clock, the
 * wind) over the landscape's sky.
 */
class ValleyLandscape : Landscape() {
    private lateinit var windModel: WindModel
    private lateinit var soundController: ValleySoundController

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        val manifest = requireInfo().manifest.defaultView
        landscapeView.setWidth(manifest.width)
        landscapeView.setHeight(manifest.height)
        setLandscapeView(landscapeView)

        windModel = WindModel()
        windModel.setContext(context)
        windModel.isPlay = isPlay()

        landscapeView.parts.add(PlaceholderGround(0x5f9a45))

        soundController = ValleySoundController(context, windModel)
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
