package sample

import app.landscape.components.MountainsComponent
import app.scenery.PlaceholderLandscape
import yo.lib.mp.gl.landscape.core.LandscapeInfoFactory
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart

/**
 * The first bundled landscape, the village (com.yowindow.village, the first of the native ids):
 * the sky, the mountains, the village's meadow with a snowman in winter, and birds. Its sky
 * mask is SampleObroRioTask's (the ground line at 865 of 960). The village's houses, lanterns
 * and garlands (app/village) are not in it: they wait on decor.Garland, motion.Motion and
 * app.time.MomentScheduler, which don't stand.
 */
class SampleLandscape : PlaceholderLandscape(0x6a9a4a) {
    override fun addParts(landscapeView: LandscapeView) {
        landscapeView.parts.add(MountainsComponent())
        val snowman = SnowmanPart("snowman_mc")
        snowman.vectorX = 700f
        snowman.vectorY = 865f
        landscapeView.parts.add(snowman)
        val birds = BirdsPart(300f, "birds_mc")
        birds.species = "crow"
        birds.vectorHeight = 150f
        landscapeView.parts.add(birds)
    }

    override fun toString(): String {
        return "SampleLandscape"
    }

    companion object {
        private val descriptor = LandscapeInfoFactory({ SampleLandscape() },
            """{name: "Village", type: "plugin", id: "com.yowindow.village",
   width: "960", height: "960", horizonLevel: "865",
   about: "(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}""")

        @JvmStatic
        fun create(): LandscapeInfoFactory {
            return descriptor
        }
    }
}
